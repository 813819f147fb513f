/*
 * A label tied to a RadioGroup: on FIRE it finds its own index among the group's children and, if
 * that index is not already selected, selects it and lets the group's handler check it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class RadioButton extends Label {
	private final RadioGroup group;

	public RadioButton(RadioGroup group, Bitmap icon, String text) {
		super(icon, text);
		this.group = group;
	}

	public final boolean handleKey(int keyCode) {
		int ga = Display.getCanvas().getGameAction(keyCode);

		if (ga == Canvas.FIRE) {
			int n = 0;
			Widget[] c = group.children;
			for (int l = c.length; n < l; ++n) {
				if (c[n] == this && group.selectedIndex != n) {
					group.selectedIndex = n;
					group.handleKey(keyCode);
					break;
				}
			}
			
			// FIRE counts as consumed even when this button was already selected.
			return true;
		}
		
		return false;
	}
}
