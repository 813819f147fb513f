/*
 * A vertical list container that stacks its children from firstVisible downward. It repaints only
 * the children that are dirty (and, on pointer devices, those inside the clip), and adds a
 * scrollbar when their total height is greater than the panel's. selectedIndex marks the focused
 * child. handleKey offers each key to that child first and otherwise moves the selection with UP
 * and DOWN, wrapping when cyclic. paintContent then moves firstVisible so the selection stays in
 * view. Dirty flags spread down through setDirty and up through isDirty, and adding, removing or
 * clearing children marks the affected children dirty for the next paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class UIPanel extends Widget implements ChildContainer {
	/**
	 * Holds the children in top-to-bottom order; selectedIndex, firstVisible and visibleEnd are
	 * indices into this vector.
	 */
	Vector children;

	/**
	 * A value of -1 means the height is measured; any other value is returned unchanged by
	 * getPreferredSize.
	 */
	int fixedHeight;

	public int firstVisible;
	/**
	 * Index of the last child laid out in the latest paint, lowered by one when that child did not
	 * fit.
	 */
	public int visibleEnd;
	/**
	 * A value of -1 means nothing is selected. During UP on a cyclic panel it can briefly equal
	 * children.size(), a slot past the end.
	 */
	protected int selectedIndex;
	
	private boolean showArrows = false;
	private Bitmap arrowImage = Display.loadImage("/menuarrow.png");
	private int arrowColor = Layout.adjustColor(Theme.colorBackground, -10);

	/**
	 * True when the latest paint found the children taller than the panel and reserved a scrollbar
	 * column.
	 */
	boolean scrolling = false;

	public boolean cyclic = false;

	public String toString() {
		return "UIPanel";
	}
	
	public UIPanel(boolean cyclic, boolean showArrows) {
		this();
		
		this.cyclic = cyclic;
		this.showArrows = showArrows;
	}
	
	public UIPanel() {
		selectedIndex = -1;
		fixedHeight = -1;

		children = new Vector();

		setFocusable(true);
	}

	public void setContainer(MenuScreen container) {
		this.container = container;

		Enumeration iter = children.elements();
		while (iter.hasMoreElements()) {
			Widget w = (Widget) iter.nextElement();
			w.setContainer(container);
		}
	}

	protected void paintContent(PaintContext p, int w, int h) {
		boolean recompute;

		int chh = measureChildren(p);

		boolean highlight = scrolling;
		scrolling = false;

		if (isOverflow(h, chh)) {
			w -= Theme.padding;
			scrolling = true;
		}

		// When the scrollbar appears or disappears the usable width changes, so every child is
		// repainted.
		if (highlight != scrolling) {
			setDirty(true);
		}

		// The starting translation is saved so the per-child translate calls can be undone.
		int dx = p.graphics.getTranslateX();
		int dy = p.graphics.getTranslateY();

		// Repeats when the selection lay outside firstVisible..visibleEnd and firstVisible had to
		// move.
		do {
			recompute = false;

			int hh = 0;
			int n = 0;
			boolean dirt = false; // once a child repaints, all children after it are repainted too
			// Stops once the painted height reaches h. Children before firstVisible are counted
			// but not laid out.
			for (Enumeration iter = children.elements(); iter.hasMoreElements() && (hh < h);) {
				Widget ch = (Widget) iter.nextElement();
				if (((n >= firstVisible) && (n < children.size()))) {
					int chhh = ch.getPreferredSize(p);
					
					if (dirt) {
						ch.setDirty(true);
					}
					if (ch.isDirty()) {
				           Graphics g = p.graphics;
				           // On pointer devices, children outside the clip are not painted but
				           // still advance the layout.
				           if (!Display.getCanvas().hasPointerMotionEvents() ||
				        		   ((g.getClipY() + g.getClipHeight() > 0 ) &&
				        		   (chhh > g.getClipY())))
				        	   paintChild(p, w, ch, chhh, n);  

						dirt = true;
					}
					
					p.translate(0, chhh);
					hh += chhh;
					visibleEnd = n;
				}

				n++;
			}
			
			p.translate(dx - p.graphics.getTranslateX(),
					dy - p.graphics.getTranslateY());

			// A last child that does not fit entirely is not counted as visible. For example, with
			// h 100 and rows of 40, three rows are laid out (hh 120) and visibleEnd drops from 2
			// to 1.
			if (isOverflow(h, hh)) {
				decrementVisibleEnd();
			} else {
				// Fill in the remaining space with the background color
				int previousColor = p.graphics.getColor();
				if (backgroundColor != -2) { // -2: no background
					p.setColor(backgroundColor >= 0 ? backgroundColor
							: Theme.colorBackground);
					p.fillRect(0, hh, w, h - hh);
				}
				p.setColor(previousColor);
			}

			// When the selection is below the visible range, leading rows are dropped until their
			// heights cover the rows down to the selection. For example, with rows of 40,
			// visibleEnd 1 and selection 3, 80 pixels must be cut, so firstVisible advances by
			// two.
			if (selectedIndex != -1 && selectedIndex > visibleEnd) {
				if (selectedIndex > firstVisible && selectedIndex < children.size()) {

					int cutPixels = 0;
					for (int i = visibleEnd + 1; i <= selectedIndex; ++i) {
						cutPixels += ((Widget) children.elementAt(i))
								.getPreferredSize(p);
					}
					do {
						cutPixels -= ((Widget) children.elementAt(firstVisible))
								.getPreferredSize(p);
						++firstVisible;
					} while (cutPixels > 0 && firstVisible < children.size() - 1);

					// Force full repaint of container, due to the change of
					// first item visible
					for (int i = firstVisible; i < children.size(); ++i)
						((Widget) children.elementAt(i)).setDirty(true);

					recompute = true;
				}
			}

			// When the selection is above the visible range, firstVisible jumps straight to it.
			if (selectedIndex != -1 && selectedIndex < firstVisible) {
				firstVisible = selectedIndex;
				// Force full repaint of container, due to the change of first
				// item visible
				for (int i = firstVisible; i < children.size(); ++i) {
					((Widget) children.elementAt(i)).setDirty(true);
				}

				recompute = true;
			}
		} while (recompute);

		// The bar goes into the padding column that was taken from w above.
		if (isOverflow(h, chh))
			paintScrollbar(p, w + Theme.padding, h, chh);
		
		p.translate(dx - p.graphics.getTranslateX(),
				dy - p.graphics.getTranslateY());
	}
	
	private void decrementVisibleEnd() {
		--visibleEnd;
	}
	
	private static boolean isOverflow(int h, int hh) {
		return (hh > h);
	}
	
	/**
	 * Without arrows the child gets the full width. With arrows, a column one pixel wider than the
	 * arrow image is filled on the left, in arrowColor on odd rows, and the arrow is drawn only
	 * beside the focused child.
	 */
	protected void paintChild(PaintContext p, int w, Widget ch, int chhh, int n) {
		if (!showArrows) {
			ch.paint(p, w, chhh);
			return;
		}
		
		int previousColor = p.graphics.getColor();
		
		boolean useArrowColor = false;
		
		useArrowColor = n % 2 == 1;
		
		int arrowBackgroundWidth = arrowImage.getWidth() + 1;

		p.setColor(useArrowColor ? arrowColor : backgroundColor >= 0 ? backgroundColor : Theme.colorBackground);
		p.fillRect(0, 0, arrowBackgroundWidth, chhh);
		
		if (ch.isFocused()) {
			p.drawImage(arrowImage, 0, (chhh - arrowImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
		}
		
		p.setColor(previousColor);
	
		p.translate(arrowBackgroundWidth, 0);
		
		// The child's own background color is put back after painting so the stripe color does not
		// stay on it.
		int oldColor = ch.backgroundColor;
		if (useArrowColor) {
			ch.setBackgroundColor(arrowColor);
		}
		
		ch.paint(p, w - arrowBackgroundWidth, chhh);  
		
		ch.setBackgroundColor(oldColor);
		
		p.translate(-arrowBackgroundWidth, 0);		
	}

	protected void paintScrollbar(PaintContext p, int w, int h, int chh) {
		drawScrollbar(p, w, h, chh, firstVisible, visibleEnd, children.size());
	}

	/**
	 * The knob's offset is h×firstVisible/childrenSize and its length is h×h/chh, where h excludes
	 * padding at both ends. For example, with h 100, chh 200 and firstVisible 2 of 10, the offset
	 * is 20 and the length is 50.
	 */
	protected static void drawScrollbar(PaintContext p, int w, int h, int chh, int firstVisible, int visibleEnd, int childrenSize) {
		int previousColor = p.graphics.getColor();
		
		p.setColor(Theme.colorDivider);
		p.translate(w - Theme.padding, 0);
		p.fillRect(0, 0, Theme.padding, h);

		h -= Theme.padding << 1;
		int sbh = (h * firstVisible) / childrenSize;
		int sbs = (h * h) / chh;
		// The knob is pinned to the bottom when it would run past the track or when the last child
		// is visible (in the example above, the offset becomes 50).
		if ((sbh + sbs > h) || (visibleEnd == childrenSize - 1))
			sbh = h - sbs;

		p.setColor(Theme.colorPale);
		p.fillRect(1, sbh, Theme.padding - 2, sbs);
		
		p.setColor(previousColor);
	}

	/**
	 * Returns fixedHeight when set; otherwise returns the cached measuredSize while nothing is
	 * dirty. If not cached, the height is the bottom of the current clip, raised to the children's
	 * total height on pointer devices.
	 */
	public int getPreferredSize(PaintContext p) {
		if (fixedHeight != -1) {
			return fixedHeight;
		}
		if ((measuredSize > 0) && !isDirty()) {
			return measuredSize;
		}
		measuredSize = p.graphics.getClipY() + p.graphics.getClipHeight();
		
		if (Display.getCanvas().hasPointerMotionEvents()) {
			measuredSize = Math.max(measuredSize, measureChildren(p));
		}

		return measuredSize;
	}

	/**
	 * Every child is marked dirty whatever the argument, and measuredSize is reset to -1 so the
	 * next getPreferredSize measures again.
	 */
	public final void setDirty(boolean dirty) {
		Enumeration iter = children.elements();
		while (iter.hasMoreElements()) {
			Widget w = (Widget) iter.nextElement();
			w.setDirty(true);  // child is set dirty here
		}

		this.dirty = dirty;
		this.measuredSize = -1;
	}

	/**
	 * The panel counts as dirty if any child is dirty, even when its own flag is clear.
	 */
	public final boolean isDirty() {
		Enumeration iter = children.elements();

		while (iter.hasMoreElements()) {
			Widget w = (Widget) iter.nextElement();
			if (w.isDirty()) {
				return true;
			}
		}

		return dirty;
	}

	/**
	 * Adds up every child's preferred height, translating down by each one as paintContent does
	 * and then restoring the translation. For example, children of 20, 30 and 50 give 100.
	 */
	protected int measureChildren(PaintContext p) {
		int hh = 0;  // accumulate value here
		int dx = p.graphics.getTranslateX();
		int dy = p.graphics.getTranslateY();
		for (Enumeration iter = children.elements(); iter.hasMoreElements();) {
			Widget ch = (Widget) iter.nextElement();
			int chhh = ch.getPreferredSize(p);
			p.translate(0, chhh);
			hh += chhh;
		}
		p.translate(dx - p.graphics.getTranslateX(), dy
				- p.graphics.getTranslateY());
		
		return hh;
	}

	/**
	 * The selected child gets the key first. If it consumes the key, only that child keeps focus
	 * and the panel repaints.
	 */
	public boolean handleKey(int keyCode) {	
		if (selectedIndex >= 0 && selectedIndex < children.size()) {
			Widget w = (Widget) children.elementAt(selectedIndex);
			if (w.handleKey(keyCode)) {
				int i = 0;
				for (Enumeration iter = children.elements(); iter
						.hasMoreElements(); ++i) {
					Widget ch = (Widget) iter.nextElement();
					if (selectedIndex != i)
						ch.setFocused(false);
				}
				((Widget) children.elementAt(selectedIndex)).setFocused(true);

				setDirty(true);
				requestRepaint();
				
				return true;
			}
		}
		
		int c = Display.getCanvas().getGameAction(keyCode);
		boolean result = true;
		Widget w = null;
		int i;
		
		if (children.size() == 0) {
			return false;
		}

		switch (c) {
		case Canvas.DOWN:
			result = false;
			
			// Check first if there is still Selectable items down the list
			for (i = selectedIndex + 1; i < children.size(); ++i) {
				w = (Widget) children.elementAt(i);
				if (w.isSelectable()) {
					result = true;
					break;
				}
			}

			// Afterwards j is the index of the last selectable child, or -1 if there is none.
			int j = -1;
			int k = 0;
			for (Enumeration iter = children.elements(); iter.hasMoreElements();) {
				w = (Widget) iter.nextElement();
				if (w.isSelectable()) {
					j = k;
				}
				++k;
			}

			// At or past the last selectable child, a cyclic panel goes back to before the first
			// child and marks the rows that were scrolled off as dirty; a non-cyclic panel leaves
			// DOWN unconsumed.
			if (selectedIndex >= j && selectedIndex >= 0) {
				if (cyclic) {
					w = (Widget) children.elementAt(selectedIndex);
					w.setFocused(false);
				
					int l = 0;
					while (l < firstVisible) {
						Widget qw = (Widget) children.elementAt(l++);
						qw.setDirty(true);
					}

					firstVisible = 0;
					selectedIndex = -1;
				} else {
					result = false;
					break;
				}
			}

			// Since we enter here, there are still Selectable items
			// down the list - since at this point we either were sure,
			// or we had turned result to true
			dirty = true;
			
			// Focuses the next selectable child below the current position.
			for (i = selectedIndex + 1; i < children.size(); ++i) {
				w = (Widget) children.elementAt(i);
				if (w.isSelectable()) {
					w.setFocused(true);
					result = true;
					break;
				}
			}

			if (selectedIndex != -1 && i < children.size()) {
				w = (Widget) children.elementAt(selectedIndex);
				w.setFocused(false);
			}

			// Are all the items visible down the children? Then select one of them
			if (i < children.size()) {
				selectedIndex = i;
			} else {
				// When no selectable child is below, the list scrolls by one row if rows remain
				// hidden below.
				if (visibleEnd < children.size() - 1) {
					++firstVisible;
					// Force full repaint of container, due to the change of
					// first item visible
					for (i = firstVisible; i < children.size(); ++i) {
						((Widget) children.elementAt(i)).setDirty(true);
					}
				}
			}
			
			// Marks every row from the selection down for repaint.
			for (i = Math.max(selectedIndex, 0); i < children.size(); ++i) {
				((Widget) children.elementAt(i)).setDirty(true);
			}

			break;
		case Canvas.UP:
			result = false;

			// Check first if there is still Selectable items up the list
			if ((selectedIndex == -1) && cyclic && (children.size() > 0)) {
				// With nothing selected, a cyclic panel starts from the slot past the end, so UP
				// reaches the last selectable child.
				selectedIndex = children.size();
			}
			for (i = selectedIndex - 1; i >= 0; --i) {
				w = (Widget) children.elementAt(i);
				if (w.isSelectable()) {
					result = true;
					break;
				}
			}

			// Here j becomes the index of the first selectable child.
			j = -1;
			k = 0;
			for (Enumeration iter = children.elements(); iter.hasMoreElements();) {
				Widget qw = (Widget) iter.nextElement();
				if (qw.isSelectable()) {
					j = k;
					break;
				}
				++k;
			}

			// On the first selectable child, a cyclic panel wraps to the slot past the end; a
			// non-cyclic panel leaves UP unconsumed.
			if (selectedIndex == j && selectedIndex >= 0) {
				if (cyclic) {
					// Make a virtual selected index past the last child
					w = (Widget) children.elementAt(selectedIndex);
					w.setFocused(false);
					selectedIndex = children.size();
				} else {
					result = false;
					break;
				}
			}

			// Since we enter here, there are still Selectable items up
			// the list - since at this point we either were sure,
			// or we had turned result to true
			dirty = true;
			
			for (i = selectedIndex - 1; i >= 0; --i) {
				w = (Widget) children.elementAt(i);
				if (w.isSelectable()) {
					w.setFocused(true);
					result = true;
					break;
				}
			}

			// The bound check avoids touching the slot past the end, which has no child.
			if (selectedIndex < children.size() && i >= 0) {
				w = (Widget) children.elementAt(selectedIndex);
				w.setFocused(false);
			}

			// Are all the items visible up the children? Then select one of them
			if (i >= 0) {
				selectedIndex = i;
			} else {
				// When nothing selectable is above, the list scrolls up by one row if firstVisible
				// is above 0.
				if (firstVisible > 0) {
					--firstVisible;
					// Force full repaint of container, due to the change of
					// first item visible
					for (i = firstVisible; i < children.size(); ++i) {
						((Widget) children.elementAt(i)).setDirty(true);
					}
				}
			}
			
			for (i = Math.max(selectedIndex, 0); i < children.size(); ++i) {
				((Widget) children.elementAt(i)).setDirty(true);
			}
			// A slot past the end that found nothing selectable becomes no selection.
			if (selectedIndex >= children.size()) {
				selectedIndex = -1;
			}
			
			break;
		}

		// An unconsumed move still repaints the current selection.
		if (!result && selectedIndex >= 0 && selectedIndex < children.size()) {
			dirty = true;
		}

		// Soft keys and horizontal moves are not consumed here
		if (keyCode == -6 || keyCode == -7 || c == Canvas.LEFT || c == Canvas.RIGHT) {
			result = false;
		}
		
		// This checks the panel's own flag, not isDirty(), so changes to children alone do not
		// request a repaint here.
		if (dirty) {
			requestRepaint();
		}
		
		return result;
	}

	public final boolean isSelectable() {
		return true;
	}

	/**
	 * Gaining focus with nothing selected selects child 0, but only if that child is selectable.
	 * The selected child then takes the panel's focus state.
	 */
	public void setFocused(boolean focused) {
		super.setFocused(focused);

		Widget w;
		
		if (focused) {
			if ((selectedIndex == -1) && (children.size() > 0)) {
				if (((w = (Widget) children.elementAt(0))).isSelectable()) {
					selectedIndex = 0;
					w.setFocused(focused);
				}
			}
		}
		
		if (selectedIndex >= 0 && selectedIndex < children.size()) {
			w = (Widget) children.elementAt(selectedIndex);
			w.setFocused(focused);
		}
	}

	/**
	 * Values below -1 are clamped to -1, which means the height is measured.
	 */
	public void setFixedHeight(int h) {
		if (h < -1)
			h = -1;

		fixedHeight = h;
	}
	
	/**
	 * A new child gets this panel's container and parent and starts dirty. measuredSize is reset
	 * so the height is measured again.
	 */
	public void addItem(Widget item) {
		children.addElement(item);
		item.setContainer(container);

		item.setParent(this);

		// Will set all the tree beneath dirty, too
		item.setDirty(true);
		
			dirty = true;

		this.measuredSize = -1;
	}

	public final Vector getChildren() {
		return children;
	}

	/**
	 * Returns the child's former index, or -1 if it was not a child, in which case nothing is
	 * removed.
	 */
	public int removeItem(Widget item) {
	 	dirty = true;
	 	item.setDirty(true);
		
		int i = indexOf2(item);

		removeItemAt(i);

		return i;
	}

	/**
	 * firstVisible, visibleEnd and selectedIndex each drop by one when they lie after the removed
	 * index, and the container is told to forget the removed widget.
	 */
	public final Widget removeItemAt(int index) {
		Widget w = null;

		if ((index < 0) || (index >= children.size())) {
			return w;
		}

		if (index < firstVisible) {
			--firstVisible;
		}
		
		if (index < visibleEnd) {
			decrementVisibleEnd();
		}
		
		if (selectedIndex > index) {
			--selectedIndex;
		}		

		w = (Widget) children.elementAt(index);
		w.setFocused(false);
		children.removeElementAt(index);
		if (container != null) {
			container.forgetItem(w);
		}

		// A selection left out of range falls back to the previous row; removing index 0 gives -1.
		// No selection stays none.
		if (selectedIndex >= children.size()) {
			selectedIndex = (index - 1);
		}
		
		// Repaint starts at the earlier of the removed index and the selection, because every
		// later row moves up.
		for (int i = selectedIndex >= 0 ? Math.min(index, selectedIndex) : index; i < children.size(); ++i) {
			((Widget) children.elementAt(i)).setDirty(true);  // Force repaint
		}

		// If the selection now points at the removed position (for example, removing selected row
		// 2 of 5 leaves selectedIndex 2, now the former row 3), the first selectable child from
		// there on is selected.
		if (index == selectedIndex) {  // Uh-oh... we popped a selected child
			for (int i = selectedIndex; i < children.size(); ++i) {
				Widget qw = (Widget) children.elementAt(i);
				if (qw.isSelectable()) {
					selectChild(qw);
					break;
				}
			}
		}

		dirty = true;
		return w;
	}

	/**
	 * Unfocuses the selected child, empties the list and resets the selection and scroll position.
	 * setDirty also clears measuredSize.
	 */
	public void clear() {
		if (selectedIndex >= 0 && selectedIndex < children.size()) {
			((Widget) children.elementAt(selectedIndex)).setFocused(false);
		}
		children.removeAllElements();

		setDirty(true);
		selectedIndex = -1;
		firstVisible = 0;
	}

	/**
	 * The parent is asked to select this panel before anything else. An index of -1 clears the
	 * selection, and other out-of-range indices change nothing more. visibleEnd is raised to at
	 * least the selection until the next paint recomputes it.
	 */
	public final void setSelectedIndex(int i) {
		Widget w;
		
		if (parent != null) {
			parent.selectChild(this);
		}

		if (i < -1 || i >= children.size()) {
			return;
		}

		if (selectedIndex != -1) {
			(w = (Widget) children.elementAt(selectedIndex)).setFocused(false);
			w.setDirty(true);
		}
		selectedIndex = i;

		if (selectedIndex != -1) {
			(w = (Widget) children.elementAt(i)).setFocused(true);
			w.setDirty(true);
		}
		
		if (selectedIndex > visibleEnd) {
			visibleEnd = selectedIndex;
		}
	}

	/**
	 * Resolves through the selected child's own getTarget; with no valid selection it returns the
	 * panel itself.
	 */
	public Widget getTarget() {
		if (selectedIndex >= 0 && children.size() >= selectedIndex + 1) {
			Widget w = ((Widget) children.elementAt(selectedIndex));
			return w.getTarget();
		}
		return this;
	}

	/**
	 * An index of -1 from indexOf clears the selection. Afterwards the parent is asked to select
	 * this panel.
	 */
	public final void selectChild(Widget w) {
		int index = indexOf2(w);
		if (index != selectedIndex) {
			setSelectedIndex(index);
		}

		if (parent != null) {
			parent.selectChild(this);
		}
	}

	public final boolean containsChild(Widget w) {
		return Layout.contains(children, w);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	private int indexOf2(Widget item) {
		return children.indexOf(item);
	}
}
