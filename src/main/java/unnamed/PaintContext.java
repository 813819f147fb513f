/*
 * Holds a Graphics together with the current TextFont, so widgets draw through one object that
 * forwards each call. The constructor takes the starting font from the Graphics, and setFont
 * updates both so they stay in step. The static helpers split an anchor into its vertical and
 * horizontal bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PaintContext {
	public PaintContext(Graphics g) {
		this.graphics = g;
		this.font = new TextFont(g.getFont());
	}

	public final void translate(int x, int y) { graphics.translate(x, y); }

	public final void setFont(TextFont font) {
		this.font = font;
		graphics.setFont(font.font);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void setColor(int rgb) { graphics.setColor(rgb); }

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void drawString(String str, int x, int y, int anchor) {
		graphics.drawString(str, x, y, anchor);
	}

	/**
	 * The anchor argument is ignored; the image is always placed by its top-left corner.
	 */
	public final void drawImage(Bitmap img, int x, int y, int anchor) {
		graphics.drawImage(img.getImage(), x, y, Graphics.TOP|Graphics.LEFT);
	}

	public Graphics graphics;
	public TextFont font = null;

	/**
	 * Clears the horizontal bits, e.g. TOP|LEFT gives TOP, so the result can be compared with TOP,
	 * VCENTER or BOTTOM.
	 */
	public static int verticalAnchor(int flags) {
		return flags & ~Graphics.LEFT & ~Graphics.HCENTER & ~Graphics.RIGHT;
	}

	public static int horizontalAnchor(int flags) {
		return flags & ~Graphics.TOP & ~Graphics.VCENTER & ~Graphics.BOTTOM;
	}

	public final void setStrokeStyle(int style) {
		graphics.setStrokeStyle(style);
	}
}
