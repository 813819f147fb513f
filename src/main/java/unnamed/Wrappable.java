package unnamed;

/**
 * A widget whose text LineBreaker wraps into lines.
 */
public interface Wrappable {
    String getText();

    int measureText(String text, TextFont font, int start, int length);
}
