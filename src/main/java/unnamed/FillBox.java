/*
 * Paints a bar measuredSize pixels tall across the full width in the foreground color, or nothing
 * when that color is -2.
 */
package unnamed;

public final class FillBox extends Widget {
	public FillBox(int measuredSize) {
		this.measuredSize = measuredSize;
	}
	
	public FillBox(int measuredSize, int color) {
		this.measuredSize = measuredSize;
		setForegroundColor(color);
	}
	
	protected final void paintContent(PaintContext p, int w, int h) {
		if (foregroundColor == -2) { // -2: nothing to draw
			return;
		}
		// Any other negative color is drawn as black, and the bar height comes from measuredSize,
		// not h.
		p.setColor((foregroundColor >= 0) ? foregroundColor : 0x000000);
		p.fillRect(0, 0, w, measuredSize);
	}
}
