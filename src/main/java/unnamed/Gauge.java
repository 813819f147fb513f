/*
 * Progress bar widget with a bold label above a framed bar. It runs in three ways: interactive,
 * where LEFT and RIGHT step value between 0 and maxValue and tell the listener; determinate
 * non-interactive, where the bar shows value against maxValue; and indefinite, with maxValue -1,
 * where a mode from 0 to 3 is stored apart from value. Only mode 2 gets a GaugeTimer that advances
 * value once a second and wraps it to minValue; setMinValue, stopTimer and restartTimer adjust or
 * control that timer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Gauge extends Widget
{
    public boolean interactive;
    public int value;
    public int maxValue;
    private String label;
    public int mode;
    private GaugeTimer timer;
    public int alignment = Graphics.HCENTER | Graphics.TOP;
    /**
     * Value GaugeTimer restarts from after passing 100; setMinValue also lifts the current value
     * up to it.
     */
    int minValue = 10;

    public Gauge(String label, boolean interactive, int maxValue, int value)
    {
        super();
        this.label = label;
        if (interactive && (maxValue < 0))
        {
            throw new IllegalArgumentException("maxValue negative for interactive mode");
        }
        else
        {
            // maxValue -1 is indefinite; value then selects the running mode
            if (!interactive && maxValue < 0 && maxValue != -1)
            {
                throw new IllegalArgumentException("invalid maxValue for non interactive mode");
            }

            // Values are clamped only when maxValue is positive, e.g. value 150 with max 100
            // becomes 100 and -5 becomes 0; a maxValue of 0 leaves value unchanged.
            if ((maxValue > 0) && (value < 0))
            {
                value = 0;
            }

            if ((maxValue > 0) && (value > maxValue))
            {
                value = maxValue;
            }
            if (!interactive && maxValue == -1 && value != 0 && value != 2 && value != 1
                    && value != 3)
            {
                throw new IllegalArgumentException("invalid initValue for non interactive mode");
            }

            this.interactive = interactive;
            this.maxValue = maxValue;
            if (this.maxValue == -1)
            {
                this.value = 0;
                this.mode = value;
            }
            else
            {
                this.value = value;
            }
        }

        // Only a non-interactive mode 2 gauge gets a timer, first firing after 1000 ms and every
        // 1000 ms after that; other gauges keep timer null.
        if (!this.interactive && this.mode == 2)
        {
            timer = new GaugeTimer(this);
            Display.getTimer().scheduleAtFixedRate(timer, 1000, 1000);
        }
        setFocusable(this.interactive);
    }

    protected void paintContent(PaintContext pctx, int w, int h)
    {
        int prevColor = pctx.graphics.getColor();
        TextFont font = pctx.font;
        // Any negative background other than -2 paints as Theme.colorBackground.
        int backColor = backgroundColor >= 0 ? backgroundColor : Theme.colorBackground;
        // -2 marks a transparent background
        if (backgroundColor != -2)
        {
            pctx.setColor(backColor);
            pctx.fillRect(0, 0, w, h);
        }

        pctx.setColor(0);
        pctx.setFont(Theme.fontBold);

        int xLabel = 0;
        if (alignment == (Graphics.HCENTER | Graphics.TOP))
        {
            xLabel = w / 2;
        }
        if (Config.getInstance().isRightToLeft())
        {
            pctx.drawString(BidiUtil.reorder(label), xLabel, 1, alignment);
        }
        else
        {
            pctx.drawString(label, xLabel, 1, alignment);
        }

        pctx.setColor(Theme.colorDark);
        int y = Theme.fontBold.font.getHeight();

        pctx.setColor(Theme.colorHighlight);
        // The bar sits under the label row: a 17-pixel highlight frame with a 15-pixel white
        // inside, clipped so the segments stay within it.
        pctx.fillRect(1, y + 2, w - 4, 17);
        pctx.setColor(0xFFFFFF);
        pctx.fillRect(2, y + 3, w - 6, 15);
        pctx.setClip(3, y + 2, w - 10, 17);

        int i = 2;

        if (maxValue > 0)
        {
            // Filled width scales value onto w - 8. For example, value 30, max 100 and w 108 give
            // 30. Indefinite modes 2 and 3 treat value as a percentage. Modes 0 and 1, and a
            // maxValue of 0, keep 2 pixels.
            i = (value * (w - 8)) / maxValue;
        }
        else if (mode == 2 || mode == 3)
        {
            i = (value * (w - 8)) / 100;
        }

        int col = Theme.colorLight;
        // The fill is drawn in segments a tenth of w - 7 wide, each lighter by adjustColor, until
        // e * stepSize reaches i, so it rounds up to whole segments: w 108 gives 10.1-pixel steps,
        // i 30 draws 3 segments, and the default i of 2 draws 1.
        int step = w - 7;
        float stepSize = (float) step / (10);
        y += 5;
        float x = 0;
        for (float e = 0; e * stepSize < i; e++)
        {
            pctx.setColor(col);
            pctx.fillRect((int) (x + 4.0F), y, (int) (x + stepSize) - (int) x, 11);
            col = Layout.adjustColor(col, 10);
            x += stepSize;
        }

        pctx.setColor(prevColor);
        pctx.setFont(font);
    }

    public boolean handleKey(int keyCode)
    {
        boolean processed = false;
        // Non-interactive and indefinite gauges never take keys.
        if (!interactive || maxValue == -1)
        {
            return false;
        }
        int i = Display.getInstance().getGameAction(keyCode);
        switch (i)
        {
            case Canvas.RIGHT:
                {
                    // At a bound the value stays put, but the gauge is still marked dirty, the
                    // listener is still told and a repaint is still requested.
                    processed = true;
                    if (value < maxValue)
                    {
                        value++;
                    }
                    this.dirty = true;
                    if (listener != null)
                    {
                        listener.handle(this);
                    }
                    requestRepaint();
                    break;
                }

            case Canvas.LEFT:
                {
                    processed = true;
                    if (value > 0)
                    {
                        value--;
                    }
                    this.dirty = true;
                    if (listener != null)
                    {
                        listener.handle(this);
                    }
                    requestRepaint();
                    break;
                }

            default:
                break;
        }

        return processed;
    }

    public int getPreferredSize(PaintContext pctx)
    {
        // Label row height plus 20 leaves room for the bar drawn from y + 2 to y + 19.
        int c = Theme.fontBold.font.getHeight();
        return c + 20;
    }

    public final void stopTimer()
    {
        // Any exception from cancel is ignored, including the one thrown when no timer was
        // created, so the call returns quietly for interactive gauges too.
        try
        {
            timer.cancel();
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    public final void restartTimer()
    {
        timer.cancel();
        // After cancelling, a new task is scheduled only for a non-interactive mode 2 gauge,
        // because a cancelled TimerTask can't be scheduled again.
        if (!interactive && mode == 2)
        {
            timer = new GaugeTimer(this);
            Display.getTimer().scheduleAtFixedRate(timer, 1000, 1000);
        }
    }

    public final void setMinValue(int minValueset)
    {
        minValue = minValueset;
        if (value < minValue)
        {
            value = minValueset;
        }
    }

}
