/*
 * Wraps an LCDUI TextBox built from caption, text, length limit and input mode, passing commands
 * and the command listener straight to it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

/**
 * The native text editor that TextPrompt opens.
 */
final class PromptDialog {
    TextBox textBox;

    PromptDialog(String caption, String text, int maxLength, int mode) {
        textBox = new TextBox(caption, text, maxLength, mode);
    }

    void addCommand(Command c) {
        textBox.addCommand(c);
    }

    void setCommandListener(CommandListener l) {
        textBox.setCommandListener(l);
    }
}
