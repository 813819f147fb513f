package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

/**
 * The native text editor that TextPrompt opens.
 */
final class PromptDialog {
    TextBox display;

    PromptDialog(String caption, String text, int maxLength, int mode) {
        display = new TextBox(caption, text, maxLength, mode);
    }

    void addCommand(Command c) {
        display.addCommand(c);
    }

    void setCommandListener(CommandListener l) {
        display.setCommandListener(l);
    }
}
