/*
 * A widget that paints one row of text with an optional icon, or several word-wrapped rows.
 * paintContent measures the natural width. On one row it shortens text that does not fit to a
 * prefix ending in "...". When wrapping, it splits the text into lines once with LineBreaker and
 * caches them in lines, and setText clears that cache only when the text changes. paintLabelRow
 * draws each row with the background, focus fill, alignment and padding. getPreferredSize gives
 * the height from the icon, the font and the line count, using availableWidth as set by
 * setWrapping or by the last paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Label extends Widget implements Wrappable {

    public String text;

    public String caption;

    public Bitmap icon;

    /**
     * When true, the icon is drawn to the right of the text instead of the left.
     */
    boolean iconAfterText = false;

    /**
     * Wrapped lines cached by wrapLines. Null means they must be computed again.
     */
    public Vector lines = null;

    public TextFont font = null;

    /**
     * Colours follow the Widget convention: a negative value means use the default.
     */
    public int fillColor = -1;

    boolean wrapping = false;

    public int padX = 0;

    public int padY = 0;

    /**
     * Upper bound on how many wrapped lines wrapLines keeps.
     */
    private int maxLines = 32767;

    public int alignment = Graphics.TOP | Graphics.LEFT;

    /**
     * Anchor for the icon: a non-LEFT horizontal part moves it to the aligned position, and a TOP
     * vertical part pins it at padY.
     */
    private int iconAnchor = -1;

    public Label(String text) {
        this(null, text);
    }

    /**
     * height2 becomes the minimum size, which getPreferredSize applies only on pointer devices.
     */
    public Label(String capt, int height2) {
        this(null, capt);
        this.setMinSize(height2);
    }

    public Label(Bitmap icon) {
        this(icon, "");
    }

    public Label(Bitmap icon, byte b) {
        this(icon, "");
        this.setMinSize(42);
    }

    public String toString() {
        return "UILabel";
    }

    public Label(Label other) {
        this(other.icon, other.text);
    }

    public Label(Bitmap icon, String text) {
        this.icon = icon;
        this.text = text;
        if (this.icon != null) this.wrapping = false;
    }

    /**
     * Width of a text range in the given font. paintLabelRow uses it to place the text and an icon
     * drawn after it.
     */
    public int measureText(String text, TextFont textFont, int start, int length) {
        return textFont.substringWidth(text, start, length);
    }

    /**
     * Draws one row. For example, with availableW 100, text 40 px wide, no icon and padX 3,
     * neededWidth is 2+40+6 = 48, so freeSpace is 52. Centred, the text starts at 26+1;
     * right-aligned, at 49+1; left-aligned, at padX+1. When the row does not fit, freeSpace stays
     * 0 before alignment.
     */
    private void paintLabelRow(PaintContext g2, int availableW, int availableH,
                               Bitmap rowIcon, String text) {
        int height = 0;
        int iconHeight = 0;
        TextFont font = this.font != null ? this.font : g2.font;
        if (rowIcon != null) {
            height = rowIcon.getHeight() + 2;
            iconHeight = rowIcon.getHeight();
        }
        if (availableH > height) {
            height = availableH;
        }
        int textHeight = font.font.getHeight();
        int textWidth = measureText(text, font, 0, text.length());
        // The icon is centred in the taller of its own height plus 2 and the row height. The text
        // is centred in the row height only.
        int iconY = (height - iconHeight - 2) / 2;
        int textY = (availableH - textHeight - 2) / 2;
        int freeSpace = 0;
        int neededWidth;
        if (rowIcon != null)
            neededWidth = 2 + 1 + rowIcon.getWidth() + textWidth;
        else
            neededWidth = 2 + textWidth;
        neededWidth += 2 * padX;
        if (availableW > neededWidth) {
            freeSpace = availableW - neededWidth;
            this.availableWidth = availableW;
        }

        int alignment = g2.verticalAnchor(this.alignment), flag = g2.horizontalAnchor(this.alignment);

        switch (flag) {
            case Graphics.HCENTER:
                freeSpace /= 2;
                break;
            default:
                break;
            case Graphics.LEFT:
                freeSpace = padX;
                break;
            case Graphics.RIGHT:
                freeSpace -= padX;
                break;
        }


        g2.setColor(backgroundColor >= 0 ? backgroundColor : Theme.colorBackground);
        if (backgroundColor != -2) {
            // A dividerColor of zero or more splits the row: the background colour fills the top
            // half and the divider colour fills the bottom half. Focus does the same with the text
            // colour and focusColor.
            if (dividerColor < 0) {
                g2.fillRect(0, 0, availableW, availableH);
            } else {
                g2.fillRect(0, 0, availableW, availableH / 2);
                g2.setColor(dividerColor);
                g2.fillRect(0, availableH / 2, availableW, availableH - availableH / 2);
            }
            if (focused) {
                g2.setColor(getTextColor());
                if (focusColor < 0) {
                    g2.fillRect(0, 0, availableW, availableH);
                } else {
                    g2.fillRect(0, 0, availableW, availableH / 2);
                    g2.setColor(focusColor);
                    g2.fillRect(0, availableH / 2, availableW, availableH - availableH / 2);
                }
            }
        }

        // The default text colour depends on focus so that it stays readable on the focus fill. An
        // explicit foregroundColor overrides both.
        g2.setColor((focused) ? Theme.colorSubtle : 0);
        if (foregroundColor >= 0) {
            g2.setColor(foregroundColor);
        }

        if (!iconAfterText) {
            if (rowIcon != null) {
                int iconX = 0;
                if (g2.horizontalAnchor(this.iconAnchor) != Graphics.LEFT) {
                    iconX = freeSpace;
                }
                if (g2.verticalAnchor(this.iconAnchor) == Graphics.TOP) {
                    iconY = padY;
                }
                g2.drawImage(icon, iconX, iconY + 1, Graphics.TOP | Graphics.LEFT);

                drawText(g2, text, freeSpace + 2 + rowIcon.getWidth(), textY + 1);

            } else {
                drawText(g2, text, freeSpace + 1, textY + 1);
            }
        } else {
            drawText(g2, text, freeSpace + 1, textY + 1);
            if (rowIcon != null) {
                g2.drawImage(rowIcon, textWidth + 2 + freeSpace, iconY + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawText(PaintContext g2, String text, int x, int y) {
        g2.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets up the label's own font for this paint and puts the previous font back at the end.
     * availableWidth is first set to the natural width, meaning padding, icon and text, with text
     * shorter than 2 characters ignored next to an icon. Overflow is judged against that width.
     */
    protected void paintContent(PaintContext g2, int availableW, int availableH) {
        String truncatedText = null;
        TextFont oldFont = g2.font;
        if (font != null) g2.setFont(font);
        measuredSize = 0;
        availableWidth = 2 * padX;
        if (icon != null) {
            if (text == null || text.length() < 2) {
                availableWidth += 2 + icon.getWidth();
            } else {
                availableWidth += 2 + icon.getWidth() + 1 + g2.font.stringWidth(text);
            }
        } else {
            availableWidth += 2 + g2.font.stringWidth(text);
        }
        if (!wrapping) {
            // Truncation happens only when the icon alone is narrower than the space, since
            // otherwise no text could fit anyway.
            if (availableWidth > availableW && (icon == null || icon.getWidth() < availableW)) {
                truncatedText = "";
                availableWidth = 2 * padX;
                int i = 0, j = text.length(), k = 0, l = 0;
                // binary search for the longest prefix that fits with "..."
                while (i != j) {
                    int middle = (i + j) / 2;
                    truncatedText = text.substring(0, middle);
                    k = 2 + g2.font.stringWidth(truncatedText + "...");
                    if (icon != null) k += 1 + icon.getWidth();

                    // The search narrows to the shortest prefix whose width with "..." and the
                    // icon reaches availableW.
                    if (k >= availableW)
                        j = middle;
                    else
                        i = middle + 1;
                }
                // Two characters are dropped from the prefix the search found before "..." is
                // added, to pull the row back under availableW.
                if (truncatedText.length() > 1)
                    truncatedText = truncatedText.substring(0, truncatedText.length() - 2) + "...";
                paintLabelRow(g2, availableW, availableH, icon, truncatedText);
            } else {
                paintLabelRow(g2, availableW, availableH, icon, text);
            }
        } else {
            // Wrapped labels take the full width given. The text wraps in the width left after
            // padding and the icon column.
            availableWidth = availableW;
            TextFont useMFont = (font != null) ? font : g2.font;
            int width = availableWidth - 2 * padX - ((icon != null) ? 1 + icon.getWidth() + 2 : 0);
            if (lines == null)
                wrapLines(useMFont, width);
            measuredSize = (2 + useMFont.font.getHeight()) * lines.size() + 2 * padY;
            int originalY = g2.graphics.getTranslateY();
            // Each line gets an equal share of the height, and the last line takes the remainder.
            // For example, availableH 50 with 3 lines gives 16, 16 and 18.
            int h = (lines.size() > 0) ? availableH / lines.size() : 0;
            int paintedH = 0;
            Enumeration e = lines.elements();
            for (int i = 0; e.hasMoreElements(); i++) {
                String single = (String) e.nextElement();
                if (i == lines.size() - 1) h = availableH - paintedH;
                paintLabelRow(g2, availableW, h, null, single);
                g2.translate(0, h);
                paintedH += h;
            }
            // Returns to the starting y, then repaints the first line with the icon at the first
            // line's height.
            g2.translate(0, originalY - g2.graphics.getTranslateY());
            h = (lines.size() > 0) ? availableH / lines.size() : 0;
            String text = (lines.size() > 0) ? (String) lines.elementAt(0) : "";
            paintLabelRow(g2, availableW, h, icon, text);
        }
        g2.setFont(oldFont);
    }

    protected void wrapLines(TextFont font, int width) {
        // Blank lines after trimming are dropped, so lines.size() may be smaller than the
        // breaker's count.
        lines = new Vector();
        LineBreaker scrollModel = new LineBreaker(this);
        scrollModel.layout(font, width);
        for (int i = 0; i < scrollModel.count && i < maxLines; i++) {
            String line = scrollModel.textAt(i).trim();
            if (line.length() > 0) lines.addElement(line);
        }
    }

    /**
     * Without wrapping, the height is the larger of icon height plus 2 and font height plus 2.
     * With wrapping, it is the larger of icon height plus 2 and (2 + font height) per line. For
     * example, a 12 px font with 3 lines gives 42, and padY 2 makes it 46.
     */
    public int getPreferredSize(PaintContext g2) {
        TextFont useMFont = (font != null) ? font : g2.font;
        measuredSize = 0;
        if (!wrapping) {
            if (icon != null) this.measuredSize = 2 + icon.getHeight();
            if (2 + useMFont.font.getHeight() > measuredSize)
                this.measuredSize = 2 + useMFont.font.getHeight();
        } else {
            int fontHeight = useMFont.font.getHeight();
            if (lines == null)
                wrapLines(useMFont, availableWidth - 2 * padX - ((icon != null) ? 1 + icon.getWidth() + 2 : 0));
            if (icon != null) measuredSize = 2 + icon.getHeight();
            int sumLinesHeight = (2 + fontHeight) * lines.size();
            if (sumLinesHeight > measuredSize) measuredSize = sumLinesHeight;
        }
        measuredSize += 2 * padY;
        // The minimum size is applied only on pointer devices, giving touch targets a floor.
        if (minSize > 0 && measuredSize < minSize) {
            if (Display.getCanvas().hasPointerEvents())
                measuredSize = minSize;
        }
        return measuredSize;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        // Cached wrapped lines are kept when the text is unchanged, which avoids breaking the same
        // text again.
        if (!this.text.equals(text)) lines = null;
        this.text = text;
        dirty = true;
    }

    /**
     * The width is stored for getPreferredSize, which wraps against availableWidth before any
     * paint has set it.
     */
    public final void setWrapping(boolean wrapping, int availableWidth) {
        if (wrapping != this.wrapping) setDirty(true);
        this.wrapping = wrapping;
        this.availableWidth = availableWidth;
    }

    /**
     * Setting an icon turns wrapping off, so the label paints as a single truncated row.
     */
    public final void setIcon(Bitmap icon) {
        if (this.icon == icon) {
            return;
        }
        dirty = true;
        this.icon = icon;
        this.wrapping = false;
    }

    public final void setPadding(int padX, int padY) {
        this.padX = padX;
        this.padY = padY;
    }

}
