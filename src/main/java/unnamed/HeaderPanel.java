/*
 * A header row made of a title label and a focusable content label, painted above a FillBox bar.
 * For the length of one paint, focus gives the title a highlight background and the content label
 * a bold font and other colours, then the previous values are put back.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class HeaderPanel extends FlowContainer {
	
	protected Label titleLabel = new Label("");
	private Label contentLabel = new Label("");
	
	private static MenuList emptyField;
	
	public static Label sharedLabel;
	
	static {
		// Runs before stringTable and the colour fields below are assigned, because static
		// initializers run in source order.
		Bootstrap.init();
	}
	
	static Strings stringTable = Strings.getInstance();
	
	protected FillBox scrollBar = new FillBox(1);
	
	private static int focusedBackground = Layout.adjustColor(Theme.colorDark, 20);
	private static int scrollBarColor = 0xcccccc;
	
	static {
		// Must stay below the declaration of stringTable, since it reads that field, which is
		// assigned earlier in the same textual order.
		emptyField = new MenuList("");
		sharedLabel = new Label(HeaderPanel.stringTable.get(37));
		emptyField.add(sharedLabel);
	}
	
	public HeaderPanel() {
		super(2);
		
		super.addChild(titleLabel, 0, 0, 0);
		super.addChild(contentLabel, 1, 100, 1);
		
		scrollBar.setForegroundColor(scrollBarColor);
		
		contentLabel.setFocusable(true);
		setFocusable(true);
		
		dirty = false;
		
		this.container = RosterScreen.getInstance();
		
		if(!Display.getCanvas().hasPointerEvents()) {
			this.setFrame(ContactItem.headerBar);
		}
	}
	
	public int getPreferredSize(final PaintContext context) {
		// The bar overlaps the content by one pixel: a content height of 20 and a bar height of 3
		// give 22.
		measuredSize = super.getPreferredSize(context) + scrollBar.getPreferredSize(context) - 1;
		return measuredSize;
	}
	
	protected void paintContent(final PaintContext context, final int width, final int height) {
		context.setColor(this.backgroundColor >= 0 ? this.backgroundColor  : Theme.colorBackground);
		context.fillRect(0, 0, width, height);
		
		// Children are painted only within the content's preferred height; the bar takes the
		// bottom of the given height.
		int c1 = super.getPreferredSize(context);
		
		final int prevBackgroundColor = titleLabel.backgroundColor;
		final int prevForegroundColor = contentLabel.foregroundColor;
		final int prevTextColor = contentLabel.getTextColor();
		final TextFont prevFont = contentLabel.font;
		
		if(isFocused()) {
			titleLabel.setBackgroundColor(focusedBackground);
			contentLabel.textColor = focusedBackground;
			contentLabel.setForegroundColor(Theme.colorMuted);
			
			TextFont titleFont = Theme.fontSmall;
			TextFont f = TextFont.createFont(titleFont.font.getFace(), Font.STYLE_BOLD, titleFont.font.getSize());
			contentLabel.font = f;
		}
		
		super.paintContent(context, width, c1);
		
		// The font and text colour are restored only in the focused branch below, because only
		// focus changes them.
		titleLabel.setBackgroundColor(prevBackgroundColor);
		contentLabel.setForegroundColor(prevForegroundColor);
		
		int scrollBarHeight = scrollBar.getPreferredSize(context);
		context.translate(0, height - scrollBarHeight);
		
		if(isFocused()) {
			scrollBar.setForegroundColor(Theme.colorShadow);
		} else
			scrollBar.setForegroundColor(scrollBarColor);
			
		scrollBar.paint(context, width, scrollBarHeight);
		
		context.translate(0, scrollBarHeight - height);
		
		if(this.isFocused()) {
			contentLabel.font = prevFont;
			contentLabel.textColor = prevTextColor;
			// When focused, the bar is painted again one pixel below the top of the row.
			context.translate(0, 1);
			scrollBar.paint(context, width, scrollBarHeight);
			context.translate(0, -1);
		}
		
		MenuScreen m;
		if((m = this.container) != null) {
			m.forgetItem(titleLabel);
			m.forgetItem(contentLabel);
		}
	}
	
	public final Widget getTarget() {
		return this;
	}
}
