/*
 * Shows a focusable, horizontally centered label as its icon alone, drawn at the top-left corner.
 * FIRE marks it dirty and requests a repaint, but the method returns false for every key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IconItem extends Label {
	public IconItem(Bitmap icon) {
		super(icon, null);
		this.focusable = true; this.wrapping = false;
		alignment = Graphics.HCENTER;
	}
	
	public final boolean handleKey(int keyCode) {
		int ga = Display.getCanvas().getGameAction(keyCode);
		
		if (ga == Canvas.FIRE) {
			setDirty(true);
			requestRepaint();
		}
		
		return false;
	}
	
	public final int getTextColor() {
		return textColor;
	}
	
	protected final void paintContent(PaintContext p, int w, int h) {
		p.drawImage(icon, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
