package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MessageItem extends TextItem
{
    private boolean truncated;
    private final ConversationScreen owner;
    
    public MessageItem(final ConversationScreen owner, final String text) {
        super(text);
        this.owner = owner;
        this.truncated = false;
    }
    
    @Override
    protected final void layoutText(final Font font, final int maxWidth) {
        this.lines = new Vector();
        final LineBreaker breaker = new LineBreaker(this);
        breaker.wrap(font, maxWidth);
        int usedHeight = 2 * new int[] { 0, this.verticalPadding }[1];
        for (int i = 0; i < breaker.lineCount; ++i) {
            final String line;
            if ((line = breaker.getLine(i).trim()).length() > 0) {
                if ((usedHeight += font.getHeight() + 2) > this.owner.maxHeight) {
                    this.truncated = true;
                    this.setMenu(this.owner.messageList);
                    break;
                }
                this.lines.addElement(line);
            }
        }
    }
    
    @Override
    protected final void paint(final Graphics graphics, final int x, final int y) {
        super.paint(graphics, x, y);
        if (this.truncated) {
            // Label in the lower left corner marking a cut-off message
            graphics.setColor(5592405);
            Font font;
            if ((font = this.customFont) == null) {
                font = Theme.getDefaultFont();
            }
            final String label = " " + ConversationScreen.strings.get(106) + " ";
            final int stringWidth = font.stringWidth(label);
            graphics.fillRect(1, y - font.getHeight() - 2, stringWidth + 1, font.getHeight() + 1);
            graphics.setColor(16777215);
            graphics.drawString(label, 1, y - font.getHeight() - 1, 20);
        }
    }
}
