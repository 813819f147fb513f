/*
 * Keeps an ordered list of child widgets as a vertical menu with an optional non-focusable title
 * row and a selected index that UP and DOWN move with wraparound. Activating an item with FIRE or
 * keyCode -7 lets the item's target handle the key, or opens that target's frame as a submenu
 * placed near this one through the container's addSubScreen. Once a submenu is open, keys are
 * forwarded to it through the delegate field. Painting first measures every child, then fitHeight
 * decides whether the list fits or needs a scrollbar, then dirty items are repainted from
 * firstVisible down, repeating while the selection lies outside the painted range. Every added
 * widget passes through handle so it shares this menu's container, parent and panel styling.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList extends Widget implements ChildContainer {

	public Vector items = new Vector();
	/**
	 * Submenu opened from this menu; while it is non-null every key is forwarded to it, and
	 * setContainer follows this chain of delegates.
	 */
	MenuList delegate;
	boolean ready = true;
	/**
	 * When false, paintContent uses the measured height of the children instead of the height it
	 * is given.
	 */
	public boolean autoHeight = true;
	/**
	 * Set by fitHeight when the children are taller than the space; it narrows items by
	 * Theme.padding and turns on the scrollbar.
	 */
	boolean scrolled = false;
	public boolean visible = false;
	/**
	 * -1 means no selection; every use bounds-checks it before indexing items.
	 */
	public int selected = -1;
	boolean painted = false;
	MenuList ownerMenu = null;
	/**
	 * Vertical placement used by fitHeight and copied, with an offset, into submenus opened from
	 * here.
	 */
	public int scrollTop = 0;
	private Label title;
	public int offsetX = 0;
	/**
	 * Index range painted in the last pass; paintContent moves firstVisible so the selection stays
	 * inside it.
	 */
	protected int firstVisible = 0, lastVisible = 0;
	public String softKeyLeft = Theme.cancelLabel;
	public String softKeyRight = Theme.selectLabel;
	/**
	 * Measured height of all children, at least 1, used as the divisor in the scrollbar math.
	 */
	private int viewHeight = 0;
	/**
	 * Pixel shift applied only on pointer-motion devices; scrollBy keeps it at or below 0.
	 */
	public int scrollOffset = 0;
	public static Bitmap arrowImage = null;

	static {
		// Loaded once per class and drawn at the right edge of items whose target has a frame.
		arrowImage = Display.loadBitmap("/menuarrow.png");
	}

	/**
	 * Adds dist and then clamps: the offset never exceeds 0, and if viewHeight plus offset drops
	 * below measuredSize it becomes measuredSize - viewHeight. Example: viewHeight 300,
	 * measuredSize 200, scrollBy(-150) gives -150, and 150 < 200 sets it to -100.
	 */
	protected void scrollBy(int dist) {
		scrollOffset += dist;
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}

		if (viewHeight + scrollOffset < measuredSize) {
			scrollOffset = measuredSize - viewHeight;
		}
	}

	/**
	 * Steps from idx to the nearest selectable item, stopping at the last index going forward or
	 * at 0 going backward, so a boundary index comes back even when that item is not selectable.
	 */
	protected final int findSelectable(int idx, boolean forward) {
		if (forward) {
			while (idx < items.size() - 1 && !((Widget) items.elementAt(idx)).isSelectable()) {
				idx ++;
			}
		} else {
			while (idx > 0 && !((Widget) items.elementAt(idx)).isSelectable()) {
				idx --;
			}
		}

		return idx;
	}

	public MenuList(String title) {
		this(title, null);
	}

	/**
	 * A null or empty title, or a MenuScreen, gets no title row. With an image the title is
	 * left-aligned and keeps the panel background from add; without one it is centred and
	 * recoloured.
	 */
	public MenuList(String theTitle, Bitmap image) {
		focusable = true;
		if (theTitle != null && theTitle.length() > 0) {
			if (!(this instanceof MenuScreen)) {
				if (image == null) {
					title = new Label(theTitle);
					title.alignment = Graphics.HCENTER;
				} else {
					title = new Label(image, theTitle);
					title.alignment = Graphics.LEFT;
				}
				title.font = TextFont.createFont(Theme.fontLarge.font.getFace(), Font.STYLE_PLAIN, Theme.fontLarge.font.getSize());
				// add makes the title focusable and sets its background, so
				// setFocusable(false) and the title colours must come after it.
				add(title);
				if (image == null) {
					title.setBackgroundColor(Theme.colorDark);
					title.setForegroundColor(Theme.colorMuted);
				}
				title.setFocusable(false);
			}
		}
	}

	public final int indexOf(Widget item) {
		return items.indexOf(item);
	}

	public final void append(Widget widget) {
		add(widget);
	}

	/**
	 * Returns the index of the widget just appended.
	 */
	public int add(Widget widget) {
		handle(widget);
		items.addElement(widget);
		return items.size() - 1;
	}

	/**
	 * Makes the widget focusable and dirty with the panel background, gives labels the large font
	 * and touch padding when pointer events exist, points a widget's frame back here as ownerMenu,
	 * and hands it this menu's container and this as parent.
	 */
	private void handle(Widget w) {
		w.setFocusable(true);
		w.setDirty(true);
		w.setBackgroundColor(Theme.colorPanel);
		if (w instanceof Label) {
			((Label) w).font = Theme.fontLarge;
			((Label) w).setPadding(2, Display.getCurrent().hasPointerEvents() ? Theme.touchPadding : 0);
		}
		if (w.getFrame() != null) {
			w.getFrame().ownerMenu = this;
		}
		w.setContainer(this.container);
		w.setParent(this);
	}

	/**
	 * pos may equal the size, which appends the item (as setItemAt needs for the last item).
	 */
	public void insert(int pos, Widget item) {
		// The range check runs before handle, so a rejected widget is left untouched.
		if (pos < 0 || pos > items.size()) {
			throw new ArrayIndexOutOfBoundsException("Invalid menu pos: " + pos + ", "+ items.size());
		}
		handle(item);
		items.insertElementAt(item, pos);
	}

	/**
	 * An out-of-range pos leaves items unchanged and returns null; forgetItem is still called with
	 * whatever was found.
	 */
	public Widget removeAt(int pos) {
		Widget item = null;
		if (pos < items.size() && pos >= 0) {
			try {
				item = (Widget) items.elementAt(pos);
				items.removeElementAt(pos);
				setDirty(true);
			} catch (Exception x) {
			}
		}
		if (this.container != null) {
			this.container.forgetItem(item);
		}
		return item;
	}

	/**
	 * Returns false with no side effects when the item is absent.
	 */
	public boolean remove(Widget item) {
		int pos = items.indexOf(item);
		if (pos != -1) {
			removeAt(pos);
			if (this.container != null) {
				this.container.forgetItem(item);
			}
			return true;
		}
		return false;
	}

	/**
	 * Unfocuses the selected item and makes the container forget each item before the list is
	 * emptied.
	 */
	public void clear() {
		if (selected >= 0 && selected < items.size()) {
			((Widget) items.elementAt(selected)).setFocused(false);
		}
		if (this.container != null) {
			Enumeration it = items.elements();
			while (it.hasMoreElements()) {
				this.container.forgetItem((Widget)it.nextElement());
			}
		}
		items.removeAllElements();
		selected = -1;
	}

	/**
	 * Replaces by removing and inserting at the same pos; insert accepts pos equal to size, so the
	 * last item can be replaced. Returns the removed widget.
	 */
	public Widget setItemAt(int pos, Widget widget) {
		if (pos >= items.size()) {
			throw new ArrayIndexOutOfBoundsException("Invalid itemList pos: " + pos + ", "+ items.size());
		}
		int currentSelected = selected;
		Widget old = removeAt(pos);
		insert(pos, widget);
		select(currentSelected);
		return old;
	}

	/**
	 * Does nothing when oldItem is not in the list.
	 */
	public void replaceItem(Widget oldItem, Widget newItem) {
		int oldIndex = indexOf(oldItem);
		if (oldIndex >= 0) {
			setItemAt(oldIndex, newItem);
		}
	}

	/**
	 * Measures, sizes, paints and scrolls in one call. Children's heights are summed into
	 * measuredSize, and a negative preferred size counts as the font size.
	 */
	public void paintContent(PaintContext g, int contentWidth, int contentHeight) {
		this.availableWidth = contentWidth;
		// Starts at 1 for the top border line; a MenuScreen draws no border, so it starts at 0.
		this.measuredSize = this instanceof MenuScreen ? 0 : 1;
		viewHeight = 0;
		int tmpX = g.graphics.getTranslateX();
		int tmpY = g.graphics.getTranslateY();
		g.translate(0, 1);
		Enumeration it = items.elements();
		while (it.hasMoreElements()) {
			Widget child = (Widget) it.nextElement();
			int ps = child.getPreferredSize(g);
			if (ps < 0) {
				ps = g.font.font.getSize();
			}
			g.translate(0, ps);
			this.measuredSize += ps;
		}
		// Undoes the vertical moves made while measuring, so painting starts from the original y.
		g.translate(0, tmpY - g.graphics.getTranslateY());
		viewHeight = measuredSize;
		// viewHeight is a divisor in computeIndicatorPos, so 0 becomes 1.
		if (viewHeight == 0) {
			viewHeight = 1;
		}

		// fitHeight recomputes scrolled on every paint; keeping the old value detects a change
		// from scrolled to unscrolled, which resets scrollOffset and marks every item dirty.
		boolean scrolledBefore = this.scrolled;
		this.scrolled = false;
		if (!autoHeight) {
			contentHeight = measuredSize;
		}
		contentHeight = fitHeight(g, contentHeight);

		MenuList scrollParent = this;
		if (!scrolled && scrolledBefore) {
			scrollParent.scrollOffset = 0;
			it = scrollParent.items.elements();
			while (it.hasMoreElements()) {
				((Widget) it.nextElement()).setDirty(true);
			}
		}
		int startX = g.graphics.getTranslateX();
		int startY = g.graphics.getTranslateY();
		tmpX = startX;
		tmpY = startY;
		bounds[1] = tmpY;
		bounds[3] = measuredSize;

		// painting is repeated when the selection has moved out of the visible range
		boolean firstTime = true;
		// The caller's clip is saved so it can be restored after setClip narrows it to the list.
		int tmpClipX = g.graphics.getClipX();
		int tmpClipY = g.graphics.getClipY();
		int tmpClipH = g.graphics.getClipHeight();
		int tmpClipW = g.graphics.getClipWidth();
		setClip(g, this.availableWidth, measuredSize);
		while (firstTime) {
			firstTime = false;
			int tmpX2 = tmpX;
			int tmpY2 = tmpY;
			// Moves the origin one pixel right and down from the start point, so items sit inside
			// the border.
			g.translate(1 - g.graphics.getTranslateX() + tmpX2, 1 - g.graphics.getTranslateY() + tmpY2);
			g.translate(0, 0);
			// Only pointer-motion devices shift content by scrollOffset; key devices scroll by
			// changing firstVisible.
			if (Display.getCurrent().hasPointerMotionEvents()) {
				g.translate(0, scrollParent.scrollOffset);
			}
			int sliderTop = 0, sliderHeight = 0;
			// computeThumbSize gives the thumb length, held in sliderTop, and computeIndicatorPos
			// gives its offset, held in sliderHeight.
			if (this.scrolled) {
				sliderTop = computeThumbSize(contentHeight, viewHeight);
				sliderHeight = computeIndicatorPos(g, contentHeight, sliderTop);
			}
			int sum = 0;
			boolean dirty = false;
			// Once one item is dirty, every later item is forced dirty too, so everything below it
			// is redrawn.
			for (int i = firstVisible; i < items.size(); i++) {
				Widget item = (Widget) items.elementAt(i);
				if (dirty) {
					item.setDirty(true);
				}
				if (item.isDirty()) {
					dirty = true;
					// One pixel is left for the border, and Theme.padding more when the scrollbar
					// takes the right edge.
					int itemAvailWidth = contentWidth;

					itemAvailWidth--;

					if (this.scrolled) {
						itemAvailWidth -= Theme.padding;
					}
					int ps;
					ps = item.getPreferredSize(g);
					// Inside another container, that container first repaints everything except
					// this menu within the item's rectangle.
					if (this.container != null && this.container != this) {
						int[] bb = {
							g.graphics.getTranslateX(),
							g.graphics.getTranslateY(),
							g.graphics.getTranslateX() + itemAvailWidth,
							g.graphics.getTranslateY() + ps,
						};

						this.container.paintExcept(this, bb);
					}
					// On pointer-motion devices an item is painted only when the clip reaches
					// below y 0 and the item's height passes the clip top.
					if (Display.getCurrent().hasPointerMotionEvents()) {
						int eh = ps;
						int cy = g.graphics.getClipY();
						if (cy + g.graphics.getClipHeight() > 0 && eh > cy) {
							item.paint(g, itemAvailWidth, ps);
						}
					} else {
						item.paint(g, itemAvailWidth, ps);
					}

					MenuList target = null;
					if (item.getTarget() != null) {
						target = item.getTarget().getFrame();
					}
					// The arrow marks items that open a submenu and is centred vertically against
					// the item's right edge.
					if (!(this instanceof MenuScreen) && target != null) {
						g.drawImage(arrowImage, itemAvailWidth + 1 - arrowImage.getWidth(), (ps-arrowImage.getHeight())/ 2, Graphics.TOP | Graphics.LEFT);
					}
					this.painted = true;
				}
				// Every item advances the origin, dirty or not, so sum tracks the height used.
				int ps = item.getPreferredSize(g);
				g.translate(0, ps);
				sum += ps;
				lastVisible = i;
				// On key devices an item that would pass contentHeight is dropped: lastVisible
				// steps back and its translation is undone.
				if (hasOverflow(contentHeight, sum)) {
					lastVisible--;
					g.translate(0, - ps);
					break;
				}
				// After the last item, the remaining measuredSize - sum - 1 pixels are filled with
				// the background.
				if (lastVisible == items.size() - 1) {
					g.setColor(backgroundColor >= 0 ? backgroundColor : Theme.colorPanel);

					int remainingSpace = measuredSize - sum - 1;
					if (! scrolled) {
						g.fillRect(0, 0, contentWidth - 1, remainingSpace);
					} else {
						g.fillRect(0, 0, contentWidth - Theme.padding - 1, remainingSpace);
					}
				}
				if (isAtEnd(contentHeight, sum)) {
					break;
				}
			}
			if (Display.getCurrent().hasPointerMotionEvents()) {
				g.translate(0, - scrollParent.scrollOffset);
			}
			// Draws a track Theme.padding wide along the right edge and a pale thumb sliderTop
			// long, starting sliderHeight pixels down.
			if (this.scrolled) {
				tmpX2 = tmpX;
				tmpY2 = tmpY;
				g.translate(contentWidth - Theme.padding + tmpX2 - g.graphics.getTranslateX(), tmpY2 - g.graphics.getTranslateY() + 1);
				g.setColor(Theme.colorDivider);
				g.fillRect(0, 0, Theme.padding, measuredSize - 1);
				g.setColor(Theme.colorPale);
				g.translate(0, sliderHeight);
				g.fillRect(1, 0, Theme.padding - 2, sliderTop);
			}
			g.translate(tmpX - g.graphics.getTranslateX(), tmpY - g.graphics.getTranslateY());
			// Every menu except a MenuScreen gets a one-pixel ink border around its measured area.
			if (!(this instanceof MenuScreen)) {
				int c = Theme.colorInk;
				int[] colors = {c, c, c, c};
				int shade = Layout.blend(Theme.colorPanel, c);
				int mid = Layout.blend(Theme.colorBackground, c);
				int[][] corners = {
					{-1, mid, -1},
					{mid, c, -1},
					{-1, -1, shade},
				};

				paintBorder(g, new int[] {1, 1, this.availableWidth - 1, measuredSize - 1}, colors);
			}
			// Advances firstVisible until the rows from firstVisible to selected fit in
			// contentHeight, then paints again. Example: rows 20 high, contentHeight 60, visible
			// 0..2, selected 4: sum = 40 - 60 + 60 = 40, and dropping two rows gives 0, so rows
			// 2..4 show.
			if (selected > lastVisible && selected > firstVisible) {
				firstTime = true;
				sum = 0;

				for (int i = lastVisible + 1; i <= selected; i++) {
					sum += ((Widget) items.elementAt(i)).getPreferredSize(g);
				}
				sum -= contentHeight;

				for (int i = firstVisible; i <= lastVisible; i++) {
					sum += ((Widget) items.elementAt(i)).getPreferredSize(g);
				}

				do {
					int dec = ((Widget) items.elementAt(firstVisible)).getPreferredSize(g);
					sum -= dec;
					firstVisible++;
				} while (sum > 0);
				setDirty(true);
			}
			// A selection above the view becomes the first visible row, and everything from there
			// is marked dirty for the repeat pass.
			if (selected >= 0 && selected < firstVisible) {
				firstTime = true;
				firstVisible = selected;
				for (int i = firstVisible; i < items.size(); i++) {
					((Widget) items.elementAt(i)).setDirty(true);
				}
				setDirty(true);
			}
		}
		// Restores the caller's clip.
		g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
	}

	/**
	 * On key devices the offset is the height of the rows above firstVisible scaled by
	 * contentHeight/viewHeight (100 above, 200/500, gives 40), pinned to end the thumb at
	 * contentHeight when the last item shows. Pointer-motion devices scale measuredSize by
	 * -scrollOffset/viewHeight instead.
	 */
	protected int computeIndicatorPos(PaintContext g, int contentHeight, int sliderTop) {
		int elemTop = 0;
		for (int i = 0 ; i < firstVisible; i ++) {
			elemTop += ((Widget) items.elementAt(i)).getPreferredSize(g);
		}

		int sliderHeight = elemTop * contentHeight / viewHeight;
		if (Display.getCurrent().hasPointerMotionEvents()) {
			if (scrollOffset == measuredSize - viewHeight) {
				sliderHeight = measuredSize - sliderTop;
			} else {
				sliderHeight = measuredSize * -scrollOffset / viewHeight;
			}
		} else {
			if (lastVisible == items.size() - 1) {
				sliderHeight = contentHeight - sliderTop;
			}
		}
		return sliderHeight;
	}

	/**
	 * The clip starts at y 1, below the top border line.
	 */
	protected void setClip(PaintContext g, int w, int h) {
		g.setClip(0, 1, w, h);
	}

	/**
	 * True only when the rows exactly fill contentHeight on a key device.
	 */
	protected boolean isAtEnd(int contentHeight, int sum) {
		boolean end = sum == contentHeight;

		if (Display.getCurrent().hasPointerMotionEvents()) {
			end = false;
		}

		return end;
	}
	
	/**
	 * Always false on pointer-motion devices, so those paint every item.
	 */
	protected boolean hasOverflow(int contentHeight, int sum) {
		boolean end = sum > contentHeight;

		if (Display.getCurrent().hasPointerMotionEvents()) {
			end = false;
		}

		return end;
	}

	/**
	 * Thumb length is contentHeight squared over viewHeight, capped at two thirds: 200 and 500
	 * give 80, while 200 and 250 give 160, capped to 133.
	 */
	protected int computeThumbSize(int contentHeight, int viewHeight) {
		int sliderTop = contentHeight * contentHeight / viewHeight;
		if (sliderTop > contentHeight * 2 / 3) {
			sliderTop = contentHeight * 2 / 3;
		}
		return sliderTop;
	}

	/**
	 * Acts only when the children overflow. If the space above scrollTop exceeds the overflow, the
	 * menu moves up by it and keeps full height unscrolled. Otherwise it takes the clip height
	 * minus a seventh at the top and sets scrolled: a clip height of 350 gives a top of 50 and a
	 * height of 300.
	 */
	protected int fitHeight(PaintContext g, int contentHeight) {
		if (measuredSize > contentHeight) {
			int scrollSpace = scrollTop - g.graphics.getClipY() - g.graphics.getTranslateY();

			if (scrollSpace > measuredSize - contentHeight) {
				scrollTop -= (measuredSize - contentHeight);
				g.translate(0, contentHeight - measuredSize);
				contentHeight = measuredSize;
			} else {
				int contentTop = g.graphics.getClipHeight() / 7;
				scrollTop = g.graphics.getTranslateY() + g.graphics.getClipY() + contentTop;
				measuredSize = g.graphics.getClipHeight() - contentTop;
				g.translate(0, scrollTop - g.graphics.getTranslateY());
				scrolled = true;
				contentHeight = measuredSize;
			}
		}
		return contentHeight;
	}

	/**
	 * With a submenu open, keys go there and null is returned. Keys other than activation are
	 * first offered to the selected item.
	 */
	protected Widget handleKey(int keyCode, int gameAction) {
		if (delegate != null) {
			delegate.handleKey(keyCode, gameAction);
			return null;
		} else {
			// A keyCode of -7 or FIRE activates the selection; any other key is first offered to
			// the selected item.
			if (keyCode != -7
				&& gameAction != Canvas.FIRE) {
				if (selected >= 0 && selected < items.size()) {
					if (((Widget) items.elementAt(selected)).handleKey(keyCode)) {
						return null;
					}
				}
			}
			switch (gameAction) {
				case Canvas.UP: {
					if (selected >= 0 && selected < items.size()) {
						((Widget) items.elementAt(selected)).setFocused(false);
					}
					// UP from 0 wraps to the last item and from -1 goes to 0; the recursive call
					// skips items that are not selectable.
					if (selected == 0) {
						selected = items.size() - 1;
					} else
					if (selected == -1) {
						selected = 0;
					}else if (selected > 0) {
						selected --;
					}
					if (selected >= 0 && selected < items.size()) {
						Widget cursel = (Widget) items.elementAt(selected);
						cursel.setFocused(true);
						if (!cursel.isSelectable()) {
							return handleKey(keyCode, gameAction);
						}
					}
					this.dirty = true;
					requestRepaint();
				}
				break;
				case Canvas.DOWN: {
					if (selected >= 0 && selected < items.size()) {
						((Widget) items.elementAt(selected)).setFocused(false);
					}
					// DOWN from the last item wraps to 0 and resets firstVisible, so the view
					// returns to the top.
					if (selected == items.size() - 1) {
						firstVisible = 0;
						selected = 0;
						setDirty(true);
					} else if (selected == -1) {
						selected = 0;
					} else {
						selected ++;
					}
					if (selected >= 0 && selected < items.size()) {
						Widget cursel = (Widget) items.elementAt(selected);
						cursel.setFocused(true);
						if (!cursel.isSelectable()) {
							return handleKey(keyCode, gameAction);
						}
					}
					this.dirty = true;
					requestRepaint();
				}
				break;
			}
			// Only activation keys get past this point.
			if (!(keyCode == -7 || gameAction == Canvas.FIRE)) {
				return null;
			}
			if (selected >= 0 && selected < items.size()) {
				Widget target = ((Widget) items.elementAt(selected)).getTarget();
				if (target.handleKey(keyCode)) {
					return null;
				}
				// The submenu inherits this menu's position, then moves 5 pixels back where it
				// would pass the screen-based limit, or 15 pixels further otherwise.
				// this.container must be set by then.
				if (target.getFrame() != null) {
					delegate = target.getFrame();
					// give the submenu a width if it has none yet
					if (delegate.availableWidth <= 0) {
						delegate.availableWidth = availableWidth - 10;
					}

					delegate.offsetX = offsetX;
					delegate.scrollTop = scrollTop;

					int maxOffsetX = Display.getCurrent().getWidth() - availableWidth - offsetX;

					int maxScrollTop = Display.getCurrent().getHeight() - measuredSize - scrollTop;
					if (delegate.offsetX > maxOffsetX) {
						delegate.offsetX -= 5;
					} else {
						delegate.offsetX += 15;
					}

					if (delegate.scrollTop > maxScrollTop) {
						delegate.scrollTop -= 5;
					} else {
						delegate.scrollTop += 15;
					}

					this.container.addSubScreen(target.getFrame());
				}
					// The target is returned whether or not it opened a submenu.
					return target;
			}
		}
		return null;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Hiding clears the selection and makes the container forget every item and this menu; showing
	 * only sets the flag.
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			if (selected >= 0 && items.size() > 0 && selected < items.size()) {
				((Widget) items.elementAt(selected)).setFocused(false);
			}
			selected = -1;
			if (this.container != null) {
				Enumeration it1 = items.elements();
				while (it1.hasMoreElements()) {
					Widget item1 = (Widget)it1.nextElement();
					this.container.forgetItem(item1);
				}

				this.container.forgetItem(this);
			}
			setDirty(true);
		}
	}

	public final int getScrollTop() {
		return scrollTop;
	}

	public final void setScrollTop(int scrollTop) {
		this.scrollTop =scrollTop;
	}

	public final void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * For a MenuList the frame is its open submenu, or null.
	 */
	public final MenuList getFrame() {
		return this.delegate;
	}

	public final void setFrame(MenuList delegate) {
		this.delegate = delegate;
	}

	/**
	 * Overwrites measuredSize with 1 plus each child's size; unlike paintContent, negative sizes
	 * are not replaced.
	 */
	public int getPreferredSize(PaintContext g) {
		this.measuredSize = 1;
		Enumeration it = items.elements();
		while (it.hasMoreElements()) {
			Widget item = (Widget) it.nextElement();
			this.measuredSize += item.getPreferredSize(g);
		}
		return measuredSize;
	}

	public final void setAvailableWidth(int availableWidth) {
		this.availableWidth = availableWidth;
	}

	/**
	 * Walks this menu and each delegate after it, giving each one and all its items the screen.
	 */
	public final void setContainer(MenuScreen screen) {
		MenuList w1 = this;
		do {
			Enumeration it;
			w1.container = screen;
			it = w1.items.elements();
			while (it.hasMoreElements()) {
				Widget item = (Widget) it.nextElement();
				item.setContainer(w1.container);
			}
			if (w1.delegate != null) {
				w1 = w1.delegate;
			} else {
				break;
			}
		} while (true);
	}

	/**
	 * Spreads the flag to every item.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		Enumeration it = items.elements();
		while (it.hasMoreElements()) {
			((Widget) it.nextElement()).setDirty(dirty);
		}
	}

	/**
	 * True when this menu or any item is dirty.
	 */
	public final boolean isDirty() {
		Enumeration it = items.elements();
		while (it.hasMoreElements()) {
			Widget child = (Widget) it.nextElement();
			if (child.isDirty()) {
				return true;
			}
		}
		if (this.dirty) return true;
		return false;
	}

	/**
	 * The same index is a no-op; an out-of-range index is stored with nothing focused, and
	 * scrolling waits for the next paint.
	 */
	public void select(int selected) {
		if (selected == this.selected) return;
		if (this.selected >= 0 && this.selected < items.size()) {
			((Widget) items.elementAt(this.selected)).setFocused(false);
		}
		if (selected >= 0 && selected < items.size()) {
			((Widget) items.elementAt(selected)).setFocused(true);
		}
		this.selected = selected;
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Falls back to this menu when nothing is selected.
	 */
	public final Widget getTarget() {
		if (selected >= 0 && selected < items.size()) {
			return (Widget)items.elementAt(selected);
		} else {
			return this;
		}
	}

	public final Vector getChildren() {
		return items;
	}

	/**
	 * Selects the child and then this menu in its parent, so the selection is set along the whole
	 * chain; an absent child gives -1 and clears the selection.
	 */
	public final void selectChild(Widget child) {
		select(indexOf(child));
		if (parent != null) {
			parent.selectChild(this);
		}
	}

	public final boolean containsChild(Widget child) {
		return Layout.contains(items, child);
	}

	public final void clearReady() {
		ready = false;
	}
}
