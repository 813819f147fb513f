package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemList extends UIPanel implements Wrappable {
	String text = "";
	LineBreaker model = new LineBreaker(this);
	/**
	 * Model indices of the lines held by the first and last child; handleKey moves both together.
	 */
	private int firstIndex = 0;
	private int lastIndex = 0;
	/**
	 * getTarget returns this instead of the list when set; TextPrompt sets it to itself.
	 */
	Widget focusTarget = null;
	private TextPrompt prompt;
	/**
	 * Given to each line label; its vertical part also places the whole block of lines in
	 * paintContent.
	 */
	private int lineAnchor = Graphics.TOP | Graphics.LEFT;

	public ItemList(TextPrompt prompt) {
		this.setFocusable(true);
		this.prompt = prompt;
	}

	public final void setText(String value) {
		text = value;
		model.reset();
		getChildren().removeAllElements();
	}

	public final void setFixedHeight(int value) {
		if (fixedHeight != value)
			model.reset();
		super.setFixedHeight(value);
	}

	public final int getPreferredSize(PaintContext g) {
		if (fixedHeight != -1)
			return fixedHeight;
		// A cached size wins, so the clip is read only on the first call.
		if (measuredSize > 0)
			return measuredSize;
		int top = g.graphics.getClipY();
		int result = g.graphics.getClipHeight() + top;
		// Leaves room for the 7-pixel margin that TextPrompt adds around the list, and for the
		// caption if there is one.
		result -= 7;
		if (prompt.getLabel().text.length() > 0)
			result -= prompt.getLabel().getPreferredSize(g);
		measuredSize = result;
		// On pointer devices every line is laid out and labelled, so the size can grow past the
		// clip to hold all of them.
		if (Display.getCurrent().hasPointerMotionEvents()) {
			if (!model.ready) {
				int iWidth = availableWidth - 14;
				// A negative available width is replaced by the display width less margins and
				// padding.
				if (iWidth < 0) iWidth = Display.getCurrent().getWidth() - 14 - Theme.padding;
				model.layout(Theme.fontSmall, iWidth);
				for (int i = 0; i < model.count; i++) {
					model.textAt(i);
				}
				// Integer.MAX_VALUE as the height lets fillItems make a label for every line.
				fillItems(g, Integer.MAX_VALUE);
			}
			measuredSize = Math.max(result, measureChildren(g));
		}
		return measuredSize;
	}

	protected final void paintContent(PaintContext g, int width, int height) {
		int textWidth = width - 1;
		if (prompt.isExpanded()) {
			// When the prompt is expanded the text width loses Theme.padding.
			textWidth -= Theme.padding;
		}
		if (!model.ready) {
			clear();
			// Lines are broken 2 pixels narrower than the text area, using the current font.
			model.layout(g.font, textWidth - 2);
			fillItems(g, height);
		}
		int totalHeight = 0;
		for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
			Widget child = (Widget) e.nextElement();
			totalHeight += child.getPreferredSize(g);
		}
		scrolling = false;
		int lastY = 0;
		// Centring, e.g. height 100 and lines totalling 40 give a shift of 30 and leave 40 for the
		// content.
		if (PaintContext.verticalAnchor(lineAnchor) == Graphics.VCENTER) {
			lastY += ((height - totalHeight) / 2);
			height -= lastY * 2;
		} else
		if (PaintContext.verticalAnchor(lineAnchor) == Graphics.BOTTOM) {
			lastY += height - totalHeight;
			height -= lastY;
		}
		g.translate(0, lastY);
		super.paintContent(g, width, height);
		// Undoes the shift so later drawing uses the original origin.
		g.translate(0, -lastY);
		for (Enumeration e = getChildren().elements(); e.hasMoreElements(); ) {
			container.forgetItem((Widget)e.nextElement());
		}

		g.setColor(backgroundColor);
		// scrolling is true only if paintScrollbar ran after it was cleared above; the fill then
		// leaves Theme.padding free for the bar.
		if (scrolling) width -= Theme.padding;
		// -2 marks a transparent background
		if (backgroundColor != -2) g.fillRect(0, totalHeight, width, height - totalHeight);
	}

	/**
	 * Always makes at least one label. It stops when the lines run out or when the total reaches
	 * the height less one label, e.g. with 12-pixel labels and a height of 40 it stops after three
	 * (36 ≥ 28).
	 */
	private void fillItems(PaintContext g, int height) {
		int size = 0;
		Label item = null;
		int lastIndex = 0;
		while (true) {
			item = new Label("");
			// A transparent list gets transparent labels; otherwise the labels are white.
			if (backgroundColor != -2)
				item.setBackgroundColor(Theme.colorWhite);
			else
				item.setBackgroundColor(-2);
			// A negative foreground counts as unset, so black is used.
			if (foregroundColor >= 0)
				item.setForegroundColor(foregroundColor);
			else
				item.setForegroundColor(0);
			item.fillColor = Theme.colorWhite;
			item.alignment = lineAnchor;
			item.setFocusable(true);
			item.setFocused(focused);
			item.setText(model.textAt(lastIndex));
			addItem(item);
			size += item.getPreferredSize(g);
			if (++lastIndex >= model.count || size >= height - item.getPreferredSize(g)) break;
		}

		// After a rebuild, the visible window always starts at the first line.
		firstIndex = 0;
		this.lastIndex = getChildren().size() - 1;
	}

	/**
	 * When expanded, every line is taken to be as tall as the first label, e.g. 10 lines of 14
	 * pixels give 140; collapsed, one line counts.
	 */
	protected final int measureChildren(PaintContext g) {
		if (getChildren().size() == 0) return 0;
		if (prompt.isExpanded()) {
			return model.count * ((Label) getChildren().elementAt(0)).getPreferredSize(g);
		} else {
			return ((Label) getChildren().elementAt(0)).getPreferredSize(g);
		}
	}

	public final boolean handleKey(int keyCode) {
		int gameAction = Display.getCurrent().getGameAction(keyCode);

		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			// Without a layout there is nothing to scroll, so the key is refused.
			if (!model.ready) return false;
			switch (gameAction) {
				case Canvas.DOWN:
					// Reuses the top label for the line after the last one, sliding the window
					// down by one.
					if (lastIndex < model.count - 1) {
						firstIndex++;
						lastIndex++;
						Label item = (Label) getChildren().elementAt(0);
						getChildren().removeElementAt(0);
						item.setText(model.textAt(lastIndex));
						getChildren().addElement(item);
						setDirty(true);
						requestRepaint();
					} else if (lastIndex == model.count - 1 && !scrolling) return false;
					return true;
				case Canvas.UP:
					if (firstIndex > 0) {
						firstIndex--;
						lastIndex--;
						Label item = (Label) getChildren().elementAt(getChildren().size() - 1);
						getChildren().removeElementAt(getChildren().size() - 1);
						item.setText(model.textAt(firstIndex));
						getChildren().insertElementAt(item, 0);
						setDirty(true);
						requestRepaint();
					} else if (firstIndex == 0 && !scrolling) return false;
					return true;
				default:
					break;
			}
		}
		return super.handleKey(keyCode);
	}

	protected final void paintScrollbar(PaintContext g, int x, int y, int height) {
		// Records that a scrollbar was drawn on this paint; paintContent, handleKey and TextPrompt
		// read the flag.
		scrolling = true;

		drawScrollbar(g, x, y, height, firstIndex, lastIndex, model.count);
	}

	public final Widget getTarget() {
		if (focusTarget != null)
			return focusTarget;
		return this;
	}

	public final String getText() {
		return text;
	}

	/**
	 * Marks the list dirty and gives the focus state to every line label.
	 */
	public final void setFocused(boolean value) {
		this.focused = value;
		this.dirty = true;
		for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
			Widget w = (Widget) e.nextElement();
			w.setFocused(value);
		}
	}

	public final void setContainer(MenuScreen container) {
		this.container = container;
		for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
			Widget w = (Widget) e.nextElement();
			w.setContainer(container);
		}
	}

	/**
	 * Measures this.text, not the text argument, passing start and end to substringWidth as offset
	 * and length.
	 */
	public final int measureText(String text, TextFont font, int start, int end) {
		return font.substringWidth(this.text, start, end);
	}
}
