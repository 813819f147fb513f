/*
 * Paints a Label as a framed button: a background fill, an inner box colored by focus, text inset
 * by 4 + padding pixels, and a border in theme or custom colors. getPreferredSize and paintContent
 * both narrow the label's width by the 8 + 2 × padding frame, so the text is measured and wrapped
 * for the inside of the frame. Colors swapped in for painting are put back before paintContent
 * returns.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class UIButton extends Label
{
  private int padding = 2;
  private int customBorder = -1;
  private int customFill = -1;
  private int customText = -1;

  public UIButton(String s)
  {
    super(s, 32);
    focusable = true;
    wrapping = false;
    alignment = Graphics.TOP | Graphics.HCENTER;
  }

  public final String toString()
  {
    return "UIButton";
  }

  /**
   * FIRE sets the text gray and then restores it, marking the button dirty and requesting a
   * repaint each time. Returning false reports the key as not consumed.
   */
  public final boolean handleKey(int i)
  {
    Display display = Display.getInstance();
    if (display.getGameAction(i) == Canvas.FIRE)
    {
      int j = textColor;
      textColor = 0x00aaaaaa;
      setDirty(true);
      requestRepaint();
      textColor = j;
      setDirty(true);
      requestRepaint();
    }
    return false;
  }

  public final int getTextColor()
  {
    return textColor;
  }

  protected final void paintContent(PaintContext paintcontext, int i, int j)
  {
    // Wrapped text is laid out once for the width inside the frame before painting.
    while (true)
    {
      // The loop exits once wrapping is off or lines exist. The pass that wraps narrows i to the
      // inner width, so 80 becomes 68 with padding 2.
      TextFont textFont = font != null ? font : paintcontext.font;
      measuredSize = getPreferredSize(paintcontext);
      // availableWidth is reset to the unwrapped text width plus the 8 + 2 × padding frame.
      availableWidth = textFont.stringWidth(text) + 8 + 2 * padding;
      if (!wrapping || lines != null)
        break;
      int innerWidth = i - 8 - 2 * padding;
      wrapLines(textFont, innerWidth);
      if (j < 0)
        j = getPreferredSize(paintcontext);
      i = innerWidth;
    }
    // A value of -2 skips the fill; other negative values use the theme background.
    if (backgroundColor != -2)
    {
      paintcontext.setColor(backgroundColor >= 0 ? backgroundColor : Theme.colorBackground);
      paintcontext.fillRect(0, 0, i, j);
    }
    int corners[][] = null;
    int borderColors[];
    int translateX = paintcontext.graphics.getTranslateX();
    int translateY = paintcontext.graphics.getTranslateY();
    int savedBackground = backgroundColor;
    int savedTextColor = textColor;
    // The background and text colors are swapped for the inner box and restored after the label
    // paints.
    if (backgroundColor != -2)
      setBackgroundColor(customBorder != -1 ? customBorder : Theme.colorSelect);
    if (textColor != -2)
      textColor = savedTextColor != -1 ? savedTextColor : Theme.colorText;
    paintcontext.translate(3, 3);
    // The inner box takes the text color when focused and the border color otherwise.
    paintcontext.setColor(focused ? textColor : backgroundColor);
    paintcontext.fillRect(0, 0, i - 5, j - 5);
    paintcontext.translate(1 + padding, 1);
    super.paintContent(paintcontext, i - 8 - 2 * padding, j - 8);
    setBackgroundColor(savedBackground);
    textColor = savedTextColor;
    measuredSize = getPreferredSize(paintcontext);
    // translate is relative, so moving by the difference from the saved translation returns the
    // origin exactly.
    paintcontext.translate(translateX - paintcontext.graphics.getTranslateX(), translateY - paintcontext.graphics.getTranslateY());
    // The border is drawn two pixels smaller, at offset 1,1.
    i -= 2;
    j -= 2;
    int k = 0;
    int savedColor = paintcontext.graphics.getColor();
    int outerColor;
    int middleColor;
    int innerColor;
    // Without a custom fill, the three border shades come from the theme and change with focus;
    // otherwise customText is used when focused and customFill when not.
    if (customFill == -1)
    {
      outerColor = focused ? Theme.colorBorderDark : Theme.colorShadow;
      middleColor = focused ? Theme.colorAccent : Theme.colorFocusLight;
      innerColor = focused ? Theme.colorFocusDark : Theme.colorBorder;
    } else
    {
      outerColor = focused ? customText : customFill;
      middleColor = focused ? customText : customFill;
      innerColor = focused ? customText : customFill;
    }
    k = outerColor;
    borderColors = (new int[] {
      outerColor, middleColor, innerColor, k
    });
    k = Layout.blend(backgroundColor >= 0 ? backgroundColor : Theme.colorBackground, outerColor);
    int l = focused ? textColor != -1 ? textColor : Theme.colorText : customBorder != -1 ? customBorder : Theme.colorSelect;
    l = Layout.blend(l, outerColor);
    corners = new int[][] {
      new int[] {
        -1, k, -1
      }, new int[] {
        k, innerColor, -1
      }, new int[] {
        -1, -1, l
      }
    };
    int bounds[] = {
      1, 1, i, j
    };
    Widget.paintBorder(paintcontext, bounds, borderColors);
    paintcontext.setColor(savedColor);
    paintcontext.translate(translateX - paintcontext.graphics.getTranslateX(), translateY - paintcontext.graphics.getTranslateY());
  }

  /**
   * Measures the label with availableWidth reduced by the frame, restores the width, then adds 8
   * for the top and bottom frame. With padding 2 and a width of 100, the text is measured at 88.
   */
  public final int getPreferredSize(PaintContext paintcontext)
  {
    availableWidth -= 8 + 2 * padding;
    int i = super.getPreferredSize(paintcontext);
    availableWidth += 8 + 2 * padding;
    return i + 8;
  }
}
