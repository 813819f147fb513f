package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Wrapper for Font.
 */
public final class TextFont {
	public Font font;

	public TextFont(Font font) {
		this.font = font;
	}

	/**
	 * Create a font with the given face, style and size.
	 *
	 * @see Font
	 */
	public static TextFont createFont(int face, int style, int size) {
			// Font.getFont may return the closest available font rather than an exact match.
			return new TextFont(Font.getFont(face, style, size));
	}

	public final int stringWidth(String str) {
			return font.stringWidth(str);
	}

	public final int substringWidth(String str, int offset, int len) {
			return font.substringWidth(str, offset, len);
	}
}
