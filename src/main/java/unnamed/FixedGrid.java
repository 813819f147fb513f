/*
 * A Group whose children each carry their own cell size, set by setItem, with the UP and DOWN game
 * actions stored as its previous and next keys. Its height is the constructor value or, when that
 * is -1, the bottom edge of the first clip that getPreferredSize sees. That value is then cached
 * for good.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Grid with a fixed height.
 */
public class FixedGrid extends Group {
	public FixedGrid(int count, int height) {
		super(count);
		this.prevKey = Canvas.UP;
		this.nextKey = Canvas.DOWN;
		measuredSize = height;
	}

	/**
	 * Puts item in the given slot; size is what childSize returns for it, and weightMode is
	 * stored in the item.
	 */
	public final void setItem(Widget item, int slot, int size, int weightMode) {
		// Replaces any earlier item in that slot; an index outside the array throws.
		super.children[slot] = item;
		
		item.cellSize = size;
		item.weightMode = weightMode;
		
		item.setContainer(container);
		item.setParent(this);
	}

	protected final int childSize(int index) { return super.children[index].cellSize; }
	/**
	 * Every child is measured as the whole grid's height, not its own cellSize.
	 */
	protected final int measureChild(PaintContext g, int index) { return this.getPreferredSize(g); }

	protected final void paintChild(int index, PaintContext g, int width, int height, int y) {
		super.children[index].paint(g, width, y);
	}

	protected final void paintChildAfter(int index, PaintContext g, int width, int height, int y) {
		// Paints the child mirrored from the bottom, e.g. a grid height of 200 and y of 40 paint
		// it at 160.
		int bottom = this.getPreferredSize(g);
		paintChild(index, g, width, height, bottom - y);
	}

	protected final void advance(PaintContext g, int amount) {
		g.translate(0, amount);
	}

	protected final void paintSplit(PaintContext g, int x, int y, int width, int height, int remaining) {
		// Only makes sure the height is measured; nothing is drawn here.
		getPreferredSize(g);
	}

	public int getPreferredSize(PaintContext g) {
		if (measuredSize == -1) {
			// Bottom edge of the clip, e.g. clip y 20 and height 300 give 320.
			measuredSize = g.graphics.getClipY() + g.graphics.getClipHeight();
		}
		return measuredSize;
	}
}
