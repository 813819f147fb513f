package unnamed;

import java.util.Vector;

/**
 * Breaks the text of a widget into lines that fit a width. Lines break after spaces where they can,
 * at '\n' always, and inside a word only when the word alone is too wide.
 */
final class LineBreaker {
    private Wrappable owner;
    private Vector lines = new Vector();
    boolean ready = false;
    int count = 0;

    LineBreaker(Widget owner) {
        this.owner = (Wrappable) owner;
    }

    void layout(TextFont font, int width) {
        lines.removeAllElements();
        String text = owner.getText();
        if (text == null) text = "";
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = start;
            int lastBreak = -1;
            while (end < len && text.charAt(end) != '\n'
                    && (end == start || owner.measureText(text, font, start, end + 1 - start) <= width)) {
                if (text.charAt(end) == ' ') lastBreak = end + 1;
                end++;
            }
            if (end < len && text.charAt(end) != '\n' && lastBreak > start) end = lastBreak;
            lines.addElement(text.substring(start, end));
            start = (end < len && text.charAt(end) == '\n') ? end + 1 : end;
        }
        count = lines.size();
        ready = true;
    }

    String textAt(int i) {
        return (String) lines.elementAt(i);
    }

    void reset() {
        ready = false;
    }
}
