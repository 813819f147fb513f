package unnamed;

/**
 * A widget whose text ScrollModel wraps into lines.
 */
public interface Focusable {
    String getText();

    int measureText(String text, TextFont font, int start, int length);
}
