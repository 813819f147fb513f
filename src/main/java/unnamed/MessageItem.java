package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message row of a chat screen. A message taller than the screen's maxHeight is cut, marked with
 * the "view" label in its lower left corner, and gets the screen's view menu.
 */
final class MessageItem extends Label
{
    private boolean truncated;
    private final ChatScreen owner;
    /**
     * Background of message rows.
     */
    int bgColor = Layout.adjustColor(Theme.colorBackground, -10);
    
    public MessageItem(final ChatScreen owner, final String text) {
        super(text);
        this.owner = owner;
        this.truncated = false;
    }
    
    /**
     * The row keeps style pixels of padding on each side.
     */
    final void setRowStyle(final int style) {
        this.setPadding(style, style);
    }
    
    protected final void wrapLines(final TextFont font, final int maxWidth) {
        this.lines = new Vector();
        final LineBreaker breaker = new LineBreaker(this);
        breaker.layout(font, maxWidth);
        int usedHeight = 2 * new int[] { 0, this.padY }[1];
        for (int i = 0; i < breaker.count; ++i) {
            final String line;
            if ((line = breaker.textAt(i).trim()).length() > 0) {
                if ((usedHeight += font.font.getHeight() + 2) > this.owner.maxHeight && this.owner.maxHeight > 0) {
                    this.truncated = true;
                    this.setFrame(this.owner.viewMenu);
                    break;
                }
                this.lines.addElement(line);
            }
        }
    }
    
    protected final void paintContent(final PaintContext graphics, final int x, final int y) {
        super.paintContent(graphics, x, y);
        if (this.truncated) {
            // Label in the lower left corner marking a cut-off message
            graphics.setColor(5592405);
            TextFont font;
            if ((font = this.font) == null) {
                font = Theme.getDefaultFont();
            }
            final String label = " " + ChatScreen.strings.get(106) + " ";
            final int stringWidth = font.stringWidth(label);
            graphics.fillRect(1, y - font.font.getHeight() - 2, stringWidth + 1, font.font.getHeight() + 1);
            graphics.setColor(16777215);
            final TextFont oldFont = graphics.font;
            graphics.setFont(font);
            graphics.drawString(label, 1, y - font.font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(oldFont);
        }
    }
}
