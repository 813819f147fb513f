/*
 * Label whose text draws emoticon codes as small images. drawText and measureText both split the
 * text at the earliest code findSmiley finds, treat the part before it as plain text, count the
 * icon plus a 1-pixel gap, and recurse on the rest, so measured widths follow the same steps as
 * painting.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SmileyText extends Label
{
    private static Hashtable smileyIcons = new Hashtable();
    /**
     * findSmiley takes the code found earliest in the text; of codes found at the same place the
     * one listed first wins. "O:)" still matches before its ":)" suffix, which starts later.
     */
    private static String[] smileyCodes = { ":-S", "B-)", ":D", ":O", "O:)", ">:)", "|-)", ";-)", ":-/", ":-@", ":-&", ":'(", ":(",
            ":)", ":*", ":P", ";)", ":d", ":o", "o:)", ":p" };

    static
    {
        // Codes at indexes 0 to 15 each load their own numbered image; the last five reuse icons:
        // ";)" shares with ";-)", and ":d", ":o", "o:)" and ":p" share with their upper-case
        // forms.
        for (int i = 0; i < 16; i++)
        {
            smileyIcons.put(smileyCodes[i], Display.loadImage(new StringBuffer().append("/").append(i).append(".png").toString()));
        }

        smileyIcons.put(smileyCodes[16], Display.loadImage("/7.png"));
        smileyIcons.put(smileyCodes[17], Display.loadImage("/2.png"));
        smileyIcons.put(smileyCodes[18], Display.loadImage("/3.png"));
        smileyIcons.put(smileyCodes[19], Display.loadImage("/4.png"));
        smileyIcons.put(smileyCodes[20], Display.loadImage("/15.png"));
    }

    public SmileyText(String text)
    {
        super(text);
    }

    final void drawText(PaintContext pctx, String text, int x, int y)
    {
        Object[] smileyInfo = findSmiley(text, 0, text.length());
        if (smileyInfo == null)
        {
            // Right-to-left reordering applies only to a segment with no codes left, so each piece
            // after the last icon is reordered on its own.
            if (Config.getInstance().isRightToLeft())
            {
                text = BidiUtil.reorder(text);
            }
            pctx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int idx = ((Integer) smileyInfo[0]).intValue();
        String smileyCode = (String) smileyInfo[1];
        Bitmap smileyIcon = (Bitmap) smileyIcons.get(smileyCode);
        String left = text.substring(idx + smileyCode.length());

        pctx.graphics.drawSubstring(text, 0, idx, x, y, Graphics.TOP | Graphics.LEFT);

        int dy = 0;
        if (pctx.font.font.getHeight() > smileyIcon.getHeight())
        {
            dy = (pctx.font.font.getHeight() - smileyIcon.getHeight()) / 2;
        }

        int px = x + pctx.font.substringWidth(text, 0, idx);
        pctx.drawImage(smileyIcon, px, y + dy, Graphics.TOP | Graphics.LEFT);

        // The rest is drawn at x 0 after shifting the origin past the icon and a 1-pixel gap, and
        // the shift is undone afterwards, also through nested calls. For "hi :) there", "hi " is
        // drawn, then the icon, then " there".
        int prevTx = pctx.graphics.getTranslateX();
        pctx.translate(px + smileyIcon.getWidth() + 1, 0);
        drawText(pctx, left, 0, y);
        pctx.translate(prevTx - pctx.graphics.getTranslateX(), 0);
    }

    private static Object[] findSmiley(String text, int start, int length)
    {
        // The returned position is in the whole text: the match offset in the searched slice plus
        // start.
        String rest = text.substring(start, start + length);
        int idx = 0;
        String smileyCode = null;

        for (int i = 0; i < smileyCodes.length; i++)
        {
            int at = rest.indexOf(smileyCodes[i]);
            if (at >= 0 && (smileyCode == null || at < idx))
            {
                idx = at;
                smileyCode = smileyCodes[i];
            }
        }

        Object[] smiley = null;
        if (smileyCode != null)
        {
            smiley = new Object[2];
            smiley[0] = new Integer(idx + start);
            smiley[1] = smileyCode;
        }
        return smiley;
    }

    public final int measureText(String text, TextFont font, int start, int length)
    {
        Object[] smileyInfo = findSmiley(text, start, length);
        if (smileyInfo == null)
        {
            return font.substringWidth(text, start, length);
        }

        int smileyPos = ((Integer) smileyInfo[0]).intValue();
        String smileyCode = (String) smileyInfo[1];
        Bitmap smileyIcon = (Bitmap) smileyIcons.get(smileyCode);
        int smileyEnd = smileyPos + smileyCode.length();
        // Characters left after the code within the measured range, clamped at 0; for start 0,
        // length 5 and "a:)bc", the code ends at 3, leaving 2 for "bc".
        int remaining = length - smileyEnd + start;
        if (remaining < 0)
        {
            remaining = 0;
        }

        int width = font.substringWidth(text, start, smileyPos - start) + smileyIcon.getWidth() + 1;
        width += measureText(text, font, smileyEnd, remaining);
        return width;
    }
}
