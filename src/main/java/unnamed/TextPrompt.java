/*
 * A form item that shows a caption Label above an ItemList holding its value, and edits that value
 * in a PromptDialog. A number key or FIRE opens the dialog when editing is allowed. The dialog's
 * OK command reaches commandAction, which stores the text, resizes an expanded prompt, and
 * notifies the container and listener. setHeight sets the size: it stores a cap for
 * getPreferredSize and fixes the list 7 pixels lower. An uneditable, expanded prompt whose list
 * has a scrollbar can enter scroll mode instead, where keys scroll the list until FIRE or a
 * refused key at an end calls collapse.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * A menu item containing a text field.
 */
public class TextPrompt extends Widget implements CommandListener {
	private Label label = new Label("");
	private boolean expanded = false;
	private ItemList list;
	private int maxLength;
	private static Command okCommand, cancelCommand;
	/**
	 * One dialog is shared by all prompts; commandAction reads the entered text from it.
	 */
	private static PromptDialog dialog;
	private int inputMode;
	private boolean autoAdvance = true;
	private boolean canSelect = true;
	private int maxHeight = 0;
	private boolean scrollMode = false;
	/**
	 * Bounds on the number of lines shown when expanded; on pointer devices the upper bound is
	 * lifted.
	 */
	private int maxVisible = 4, minVisible = 1;

	static {
		setCommands("CANCEL", "OK");
		okCommand = null;
		cancelCommand = null;
	}

	public static void setCommands(String cancelText, String okText) {
		cancelCommand = new Command(cancelText, Command.CANCEL, 2);
		okCommand = new Command(okText, Command.OK, 1);
	}

	/**
	 * Bit 1 makes setText convert the value to lower case.
	 */
	private int inputFlags;

	private boolean isEditAllowed() {
		// Editing is allowed unless the UNEDITABLE bit is set in the input mode.
		return (inputMode & TextField.UNEDITABLE) <= 0;
	}

	/**
	 * Create a new text input field whose text is converted to lower case.
	 *
	 * @param label           caption shown above the field
	 * @param value           initial text
	 * @param maxLength       maximum length of string
	 * @param flags           input constraint flags
	 * @param lowercaseMarker only selects this constructor
	 */
	public TextPrompt(String label, String value, int maxLength, int flags, byte lowercaseMarker) {
		this(label, value, maxLength, flags);
		// Set after this(...), because that constructor ends by clearing inputFlags.
		inputFlags |= 1;
	}

	/**
	 * Create a new text input field.
	 *
	 * @param label     caption shown above the field
	 * @param value     initial text
	 * @param maxLength maximum length of string
	 * @param flags     input constraint flags
	 */
	public TextPrompt(String label, String value, int maxLength, int flags) {
		this.label.setText(label == null ? "" : label);
		// The caption wraps at the display width less 10.
		this.label.setWrapping(true, Display.getCurrent().getWidth() - 10);
		this.label.font = TextFont.createFont(Theme.fontSmall.font.getFace(), Font.STYLE_BOLD, Theme.fontSmall.font.getSize());
		list = new ItemList(this);
		list.focusTarget = this;
		list.setText(value == null ? "" : value);
		list.setBackgroundColor(Theme.colorWhite);
		this.maxLength = maxLength;
		inputMode = flags;
		setFocusable(true);
		list.setFocusable(true);
		dirty = true;

		// Starting height: one small-font line plus 2, the 7-pixel margin, and the caption height
		// when a menu screen exists to measure it.
		int size = Theme.fontSmall.font.getHeight() + 2 + 7;
		MenuScreen current = Display.getCurrent().getMenuScreen();
		if (label != null && label.length() > 0 && current != null) {
			PaintContext g = current.getGraphics();
			size += this.label.getPreferredSize(g);
		}
		setHeight(size);

		inputFlags = 0;
	}

	public final Label getLabel() {
		return label;
	}

	public final void setText(String value) {
		// With the lowercase flag the text is converted first and then cut, e.g. maxLength 5 turns
		// "Hello World" into "hello".
		if ((inputFlags & 1) > 0)
			value = value.toLowerCase();
		if (value.length() > maxLength)
			value = value.substring(0, maxLength);
		list.setText(value);
		setDirty(true);
	}

	public final String getText() {
		return list.text;
	}

	protected final void paintContent(PaintContext g, int width, int height) {
		// Stored for expand and setAvailableWidth, which break lines to this width.
		availableWidth = width;

		TextFont originalFont = g.font;
		int originalColor = g.graphics.getColor();
		TextFont font = TextFont.createFont(originalFont.font.getFace(), Font.STYLE_PLAIN, originalFont.font.getSize());

		int padding;
		int bgColor = (backgroundColor >= 0 ? backgroundColor : Theme.colorBackground);
		g.setColor(bgColor);
		// Centres the content vertically: padding is half the spare height less one, never
		// negative, e.g. a height of 60 and a preferred size of 40 give 9.
		if ((padding = ((height - getPreferredSize(g)) / 2) - 1) < 0)
			padding = 0;
		// -2 marks a transparent background
		if (backgroundColor != -2)
			g.fillRect(0, 0, width, padding);

		int labelHeight = label.getPreferredSize(g);

		// The caption is repainted only when it is dirty.
		if (label.isDirty()) {
			if (backgroundColor != -2)
				g.fillRect(0, padding, width, labelHeight + 2);
			if (label.text.length() > 0) {
				g.translate(2, padding + 1);
				label.paint(g, width, label.getPreferredSize(g));
				g.translate(-2, -1 - padding);
			}
			label.setDirty(false);
		}

		if (list.isDirty()) {
			list.setDirty(true);
			g.setFont(font);
			boolean focused = isFocused();
			final int color2 = 0x5C87E5;
			final int border = 3;
			// Height of the line area: the measured size less the 7-pixel margin and the caption.
			int lineHeight = (measuredSize - 7) - labelHeight;
			int lineTop = labelHeight + border - 1 + padding;
			int rightSide = width - border + 1;
			int bottomSide = lineTop + lineHeight + 3;
			if (focused) {
				g.setColor(color2);
			} else {
				g.setColor(bgColor);
			}
			// An outer box in the focus colour or the background colour, then an inner rectangle
			// in colour 0.
			g.fillRect(0, lineTop - 1, rightSide - 1 + 4, bottomSide - lineTop + 3);
			g.setColor(0);
			g.fillRect(2, lineTop + 1, rightSide - 2, bottomSide - lineTop - 1);
			g.setColor(0);
			String truncated = list.text;
			String display = truncated;
			// When collapsed, the list briefly holds the shown form of the text (masked or cut
			// with "..."); the real text is put back after painting.
			if (!expanded) {
				if ((inputMode & TextField.PASSWORD) != 0 && display != null && display.length() > 0) display = "*******";
				if (font.stringWidth(display) > width - 9) {
					// Stops at the first prefix of the shown text (the asterisks of a password) that,
					// with "...", reaches width - 9. The decrement then backs off one character so the
					// result fits.
					int fit = 0;
					for (; fit < display.length(); fit++) {
						if (font.substringWidth(display, 0, fit) + font.stringWidth("...") >= width - 9)
							break;
					}
					// For example, a width of 109 gives a limit of 100; with "..." 12 wide and
					// 10-pixel characters the loop stops at 9 (102), and the decrement leaves 8
					// characters (92).
					fit--;
					display = display.substring(0, fit) + "...";
				}
				list.setText(display);
			}
			// Moves inside the border, below the caption and padding.
			g.translate(border, labelHeight + border + 1 + padding);
			list.paint(g, width - border - border, lineHeight);
			container.forgetItem(list);
			container.forgetItem(label);
			if (!expanded) list.setText(truncated);
			// The font and colour are restored so that later painting starts from what it had.
			g.setFont(originalFont);
			g.setColor(originalColor);
		}
	}

	public final int getPreferredSize(PaintContext g) {
		// Recomputed only while dirty: the list height plus 7 plus the caption, capped by
		// maxHeight when that is positive.
		if (dirty) {
			measuredSize = list.getPreferredSize(g) + 7;
			if (label.text.length() > 0) {
				int labelHeight = label.getPreferredSize(g);
				measuredSize += labelHeight;
			}
			if (measuredSize > maxHeight && maxHeight > 0) {
				measuredSize = maxHeight;
			}
		}
		return measuredSize;
	}

	public final void setFocused(boolean value) {
		super.setFocused(value);
		list.setFocused(value);
		// Losing focus leaves scroll mode.
		if (!value) {
			scrollMode = false;
		}
	}

	public final boolean isExpanded() {
		return expanded;
	}

	/**
	 * Lays the lines out if needed, then sizes the prompt to its visible line count, e.g. 6 lines,
	 * maxVisible 4 and a 12-pixel font give 4 × 14 + 8 = 64, plus the caption.
	 */
	public final void expand() {
		expanded = true;
		if (expanded) {
			TextPrompt item = this;
			int width = item.availableWidth - 14;
			if (width < 0) width = Display.getCurrent().getWidth() - 14 - Theme.padding;
			LineBreaker model = item.list.model;
			if (!model.ready) {
				model.layout(Theme.fontSmall, width);
				if (item.maxVisible > 0) {
					int lines = item.maxVisible;
					if (Display.getCurrent().hasPointerMotionEvents()) lines = Integer.MAX_VALUE;
					for (int i = 0; i < model.count && i < lines; i++) model.textAt(i);
				}
			}
			int visible = model.count;
			int maxVisible = item.maxVisible;
			if (Display.getCurrent().hasPointerMotionEvents()) maxVisible = Integer.MAX_VALUE;
			if (visible > maxVisible) visible = maxVisible;
			if (visible < item.minVisible) visible = item.minVisible;
			if (visible == 0) visible = 1;
			int size = visible * (Theme.fontSmall.font.getHeight() + 2) + 8;
			if (item.label.text != null && item.label.text.length() > 0) {
				PaintContext g = Display.getCurrent().getMenuScreen().getGraphics();
				size += item.label.getPreferredSize(g);
			}
			item.setHeight(size);
			// Resetting after sizing makes the next paint lay the lines out again at the new
			// height.
			model.reset();
			setDirty(true);
			requestRepaint();
		}
	}

	public boolean handleKey(int keyCode) {
		int gameAction = Display.getCurrent().getGameAction(keyCode);
		// In scroll mode, FIRE leaves it; other keys go to the list. When the list refuses a key
		// at an end, scroll mode is also left if autoAdvance is set.
		if (expanded && scrollMode) {
			if (gameAction == Canvas.FIRE) {
				if (canSelect) collapse();
				return true;
			} else {
				boolean result = list.handleKey(keyCode);
				if (!result && autoAdvance && canSelect) collapse();
				return result;
			}
		}

		int character = -1;
		switch (keyCode) {
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				character = keyCode;
				break;
		}
		if (character != -1 || gameAction == Canvas.FIRE) {
			// FIRE on an expanded, uneditable prompt whose list drew a scrollbar enters scroll
			// mode instead of opening the dialog.
			if (gameAction == Canvas.FIRE && expanded && !scrollMode && !isEditAllowed() && list.scrolling) {
				if (canSelect) {
					TextPrompt t = this;
					t.scrollMode = true;
					t.list.setFocused(false);
					if (t.list.model.ready) {
						int lines = t.list.model.count;
						PaintContext g = t.container.getGraphics();
						// Height for every line plus 12 and the caption, capped by the parent's
						// height less margin and caption, or for a MenuList by the display less
						// the command bar, the footer and 35.
						int height = lines * (Theme.fontSmall.font.getHeight() + 2) + 7 + 5;
						height += t.label.getPreferredSize(g);
						int maxHeight = 0;
						if (!(t.parent instanceof MenuList)) {
							maxHeight = ((Widget) t.parent).getPreferredSize(g);
							maxHeight -= 7;
							maxHeight -= t.label.getPreferredSize(g);
						} else {
							maxHeight = Display.getCurrent().getHeight() - t.container.commandBar.getPreferredSize(g) - t.container.footer.getPreferredSize(g);
							maxHeight -= 35;
						}

						if (height > maxHeight) {
							height = maxHeight;
						}
						t.setHeight(height);
					}
					t.setDirty(true);
					requestRepaint();
				}
				return true;
			} else if (isEditAllowed()) {
				TextPrompt t = this;
				// "_" stands in as the dialog caption when the prompt has none.
				String caption = (t.label.text.length() == 0 ? "_" : t.label.text);
				dialog = new PromptDialog(caption, t.list.text, t.maxLength, t.inputMode);
				dialog.addCommand(cancelCommand);
				dialog.addCommand(okCommand);
				dialog.setCommandListener(t);
				Display.setCurrent(dialog.textBox);
				dialog.setCommandListener(this);
			}
			return true;
		}
		return false;
	}

	private void collapse() {
		scrollMode = false;
		list.setFocused(true);
		expand();
		setDirty(true);
		if (parent != null) {
			Vector children = parent.getChildren();
			// The parent selects its first child and then this prompt again, with a repaint
			// request between the two.
			parent.selectChild((Widget) children.elementAt(0));
			requestRepaint();
			parent.selectChild(this);
		}
		requestRepaint();
	}

	public void commandAction(Command c, Displayable s) {
		try {
			// Changes are made while holding Display's lock, because the platform calls command
			// callbacks.
			synchronized (Display.getLock()) {
				if (c == okCommand) {
					setText(TextPrompt.dialog.textBox.getString());
					// An expanded prompt is resized for the new line count.
					if (expanded) expand();
					container.onItemActivated(this);
					Display.setCurrent(null);
					if (listener != null) {
						listener.handle(this);
					}
				} else if (c == cancelCommand) {
					Display.setCurrent(null);
				}
				setDirty(true);
				requestRepaint();
			}
		} catch (Exception ex) {
		}
	}

	public final void setHeight(int height) {
		maxHeight = height;
		// The list gets 7 pixels less, the margin that getPreferredSize adds back.
		list.setFixedHeight(height - 7);
	}

	public final void setAvailableWidth(int width) {
		if (width != availableWidth) {
			// A new width makes the old line breaks invalid.
			this.list.model.reset();
		}
		this.availableWidth = width;
	}

	public final void setContainer(MenuScreen container) {
		super.container = container;
		list.setContainer(container);
		label.setContainer(container);
	}

	public final void setParent(ChildContainer parent) {
		super.setParent(parent);
		list.setParent(parent);
		label.setParent(parent);
	}

	public final void setDirty(boolean value) {
		// Dirtiness spreads to the list and the caption; isDirty is true if any of the three is
		// dirty.
		super.dirty = value;
		list.setDirty(value);
		label.setDirty(value);
	}

	public final boolean isDirty() {
		if (super.dirty || list.isDirty() || label.isDirty()) return true;
		else return false;
	}

	public final void setBackgroundColor(int bgColor) {
		super.setBackgroundColor(bgColor);
		label.setBackgroundColor(bgColor);
	}
}
