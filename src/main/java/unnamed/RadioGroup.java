/*
 * Places one RadioButton per choice in a FixedGrid and tracks which child is checked
 * (checkedIndex) separately from which is focused (selectedIndex). FIRE moves the checked icon
 * from the old checked child to the selected one, and setSelectedIndex does the same directly.
 * Keys that neither FIRE nor the grid consume return the focus to the checked child. The first
 * choice starts checked.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RadioGroup extends FixedGrid {
	private int checkedIndex = 0;
	
	public RadioGroup(String[] chs) {
		super(chs.length, 0);
		
		int n = 0;
		for (int count = chs.length; n < count; ++n) {
			// Only the first child gets the checked icon, matching the initial checkedIndex of 0.
			Bitmap icon = (n == 0) ? Display.loadImage("/radio_checked.png") : Display.loadImage("/radio_unchecked.png");
			RadioButton rb = new RadioButton(this, icon, chs[n]);
			rb.setFocusable(true);
			
			// 100/count is integer division, so 3 choices get 33 each and the values can total
			// less than 100.
			setItem(rb, n, 100/count, 1);
		}
		
		focusable = true;
	}

	protected final void paintContent(PaintContext p, int w, int h) {
		// Refreshes measuredSize before the grid paints.
		getPreferredSize(p);
		super.paintContent(p, w, h);
	}
	public final int getPreferredSize(PaintContext p) {
		// Needs at least one choice; children[0] sets the row height.
		this.measuredSize = children[0].getPreferredSize(p) * children.length;
		// For example, three choices with a 20-pixel first child give 60.
		return measuredSize;
	}
	
	public final boolean isSelectable() {
		return super.isSelectable() && focusable;
	}
	
	public final boolean handleKey(int keyCode) {
		int ga = Display.getCanvas().getGameAction(keyCode);
		boolean result = false;

		switch (ga) {
		case Canvas.FIRE:
			if (selectedIndex >= 0) {
				if (checkedIndex >= 0) {
					Label rb = ((Label) children[checkedIndex]);
					rb.icon = Display.loadImage("/radio_unchecked.png");
					rb.setDirty(true);
				}
				checkedIndex = selectedIndex;
				Label rb = ((Label) children[checkedIndex]);
				rb.icon = Display.loadImage("/radio_checked.png");
				rb.setFocused(true);
				
				setDirty(true);
				requestRepaint();

				result = true;
			}
		}
		// The grid also sees every key, including FIRE after it has been handled above.
		result |= super.handleKey(keyCode);
		
		// For an unconsumed key, the focused child loses focus and the selection falls back to the
		// checked child.
		if (!result) {
			if (selectedIndex >= 0) {
				Label slb = ((Label) children[selectedIndex]);
				slb.setFocused(false);
				slb.setDirty(true);
				setDirty(true);
				requestRepaint();
			}
			
			selectedIndex = checkedIndex;
		}
		
		return result;
	}
	
	public final void setSelectedIndex(int pos) {
		if (pos < 0 || pos >= children.length) {
			return;
		}
		
		if (selectedIndex != -1) {
			children[selectedIndex].setFocused(false);
			children[selectedIndex].setDirty(true);
		}
		
		if (checkedIndex >= 0) {
			((Label) children[checkedIndex]).icon = Display.loadImage("/radio_unchecked.png");
			children[checkedIndex].setFocused(false);
		}

		// The new child's focus is set and then cleared further down, so it ends up checked but
		// not focused.
		children[pos].setFocused(true);
		((Label) children[pos]).icon = Display.loadImage("/radio_checked.png");
		
		selectedIndex = pos;
		// The checked child and the selected child become the same.
		checkedIndex = selectedIndex;
		children[pos].setFocused(false);
		setDirty(true);
		requestRepaint();
	}
}
