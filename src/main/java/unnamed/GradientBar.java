/*
 * Paints a symmetric gradient, startColor at both ends and endColor in the middle. By default it
 * runs across availableWidth in vertical lines; when orientation is 0 it runs down measuredSize in
 * horizontal lines. measuredSize starts at 1.
 */
package unnamed;

public final class GradientBar extends Widget {
    private int orientation = 1;
    public int startColor = 0x000000;
    public int endColor = 0xffffff;

    public GradientBar() {
        measuredSize = 1;
    }

    /**
     * Weights c1 by value/max and c2 by the rest in each channel, e.g. white and black with value
     * 1 of max 2 give 0x7F7F7F.
     */
    private static int blendColor(int c1, int c2, int value, int max) {
        int r1 = (c1 >> 16) & 0xff;
        int g1 = (c1 >> 8) & 0xff;
        int b1 = c1 & 0xff;
        int r2 = (c2 >> 16) & 0xff;
        int g2 = (c2 >> 8) & 0xff;
        int b2 = c2 & 0xff;
        int r = (r1 * value + r2 * (max - value)) / max;
        int g = (g1 * value + g2 * (max - value)) / max;
        int b = (b1 * value + b2 * (max - value)) / max;
        return (r << 16) | (g << 8) | b;
    }

    protected void paintContent(PaintContext pctx, int w, int h) {
        // orientation 0 draws horizontal lines, otherwise vertical ones
        final int size = (orientation == 0)? measuredSize : availableWidth;
        final int half = size / 2;

        for (int e = 0; e < half; e++) {
            pctx.setColor(blendColor(startColor, endColor, half * (half - 1 - e) / (half - 1),
                    half));
            if (orientation == 0)
            {
                pctx.drawLine(0, e, 0 + availableWidth - 1, e);
            }
            else
            {
                pctx.drawLine(e, 0, e, 0 + measuredSize - 1);
            }
        }

        for (int e = half; e < size; e++) {
            // An odd size leaves one more line, which gets weight 0 like the edge.
            pctx.setColor(blendColor(endColor, startColor, Math.max(0, half * (half - 1 - (e - half))
                    / (half - 1)), half));
            if (orientation == 0)
            {
                pctx.drawLine(0, e, 0 + availableWidth - 1, e);
            }
            else
            {
                pctx.drawLine(e, 0, e, 0 + measuredSize - 1);
            }
        }
    }
}
