/*
 * A Form titled "DebugForm" that handles its own commands. The private constructor means only this
 * class can create one.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A simple debug form
 */
public final class DebugForm
	extends Form
	implements CommandListener {
	
	private DebugForm() {
		super("DebugForm");
	} 

	public static void logEvent() {
	
	}
	

	public static void logMessage() {
	}
	

	public final void commandAction(Command c, Displayable d) {

	
	}
}
