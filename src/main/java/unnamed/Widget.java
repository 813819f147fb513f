/*
 * The base class for every painted element in a menu screen. paint saves the graphics state, clips
 * to the widget's rectangle and records its bounds. It then calls the subclass's paintContent,
 * restores the state and clears the dirty flag. Focus and selectability depend on focusable or an
 * attached MenuList frame. When focused, the widget places that frame inside its own rectangle
 * after painting. Containers and Group call setContainer, setParent and setDirty to tie each
 * widget into the tree and to trigger repaints.
 */
package unnamed;

public abstract class Widget {

    public int dividerColor = -1;

    public int focusColor = -1;

    /**
     * weightMode and size are read by Group layout: mode 0 means size is a fixed length, and mode
     * 1 means it is a weight.
     */
    int weightMode;

    int size;

    int cellSize;

    protected boolean focused;

    public MenuScreen container;

    protected boolean focusable = false;

    /**
     * Last computed preferred size, where -1 means not yet measured.
     */
    public int measuredSize = -1;

    protected int minSize = 0;

    public int availableWidth = -1;

    /**
     * An attached MenuList, when set, makes the widget focusable and is positioned over it while
     * focused.
     */
    private MenuList frame;

    public ChildContainer parent = null;

    public int backgroundColor = -1;

    public int foregroundColor = -1;

    public int textColor = -1;

    public ItemListener listener;

    public Object tag = null;

    public String toString() {
        return "UIItem";
    }

    public final void setMinSize(int i) {
        minSize = i;
    }

    public MenuList getFrame() {
        return frame;
    }

    public void setFrame(MenuList uimenu) {
        frame = uimenu;
    }

    /**
     * Returns whether a repaint could be requested, which is false before the widget is attached
     * to a container.
     */
    public boolean requestRepaint() {
        if (container != null) {
            container.requestRepaint();
            return true;
        } else {
            return false;
        }
    }

    public void setContainer(MenuScreen uicontainer) {
        container = uicontainer;
        if (frame != null) frame.setContainer(container);
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public void setAvailableWidth(int aw) {
        availableWidth = aw;
    }

    public int getPreferredSize(PaintContext mgraph) {
        return measuredSize;
    }

    /**
     * Always marks the widget dirty. Focus sticks only when the widget is focusable or has a
     * frame, so other widgets silently stay unfocused.
     */
    public void setFocused(boolean focused) {
        dirty = true;
        if (focused && (this.focusable || frame != null)) this.focused = true;
        else this.focused = false;
    }

    public final boolean isFocused() {
        return focused;
    }

    protected abstract void paintContent(PaintContext g2, int width, int height);

    public boolean dirty = true;

    /**
     * The graphics state is restored in full after paintContent, so a subclass may translate, clip
     * and recolour freely. Every Exception from paintContent is caught, so the restore and the
     * dirty reset still run. MenuList itself is not clipped.
     */
    public final void paint(PaintContext g2, int width, int height) {
        int x = g2.graphics.getTranslateX();
        int y = g2.graphics.getTranslateY();
        int cX = g2.graphics.getClipX();
        int cY = g2.graphics.getClipY();
        int cW = g2.graphics.getClipWidth();
        int cH = g2.graphics.getClipHeight();
        int c = g2.graphics.getColor();
        setAvailableWidth(width);
        if (!(this instanceof MenuList)) g2.graphics.clipRect(0, 0, width, height);
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
        if (container != null) container.bringToFront(this);
        try {
            paintContent(g2, width, height);
        } catch (Exception ex) {
        }
        dirty = false;
        g2.translate(x - g2.graphics.getTranslateX(),
                y - g2.graphics.getTranslateY());
        g2.setClip(cX, cY, cW, cH);
        g2.setColor(c);
        // The frame is laid out 10 px in from the left, 2 px down and 20 px narrower than the
        // widget, so it sits inside the focused widget.
        if (!(this instanceof MenuList) && frame != null && focused) {
            frame.setOffsetX(g2.graphics.getTranslateX() + 10);
            frame.setScrollTop(g2.graphics.getTranslateY() + 2);
            frame.setAvailableWidth(width - 20);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    int[] bounds = new int[4];

    /**
     * Draws a one-pixel outline in colors[0] and then puts back the caller's colour.
     */
    protected static void paintBorder(PaintContext g2, int[] rect, int[] colors) {
        int i = g2.graphics.getColor();
        int x = rect[0];
        int y = rect[1];
        int fullW = rect[2];
        int fullH = rect[3];

        g2.setColor(colors[0]);
        g2.drawRect(x, y, fullW - 1, fullH - 1);
        g2.setColor(i);
    }

    /**
     * Fills the inside with white and draws a highlight outline. The outline edge colour depends
     * on focus.
     */
    protected final void paintFrame(PaintContext g2, int width, int height) {
        int i = g2.graphics.getColor();
        final int borderW = 1;
        g2.setColor(Theme.colorWhite);
        g2.fillRect(borderW + 1, borderW + 1, width - borderW - 1, height - borderW - 1);
        int edge = focused ? Theme.colorLight : -1;
        int[] borderColors = {
                Theme.colorHighlight, edge, edge, Theme.colorHighlight
        };
        int[][] cornerColors = {
                {-1, Theme.colorHighlight, -1},
                {Theme.colorHighlight, edge, -1},
                {-1, -1, -1},
        };
        paintBorder(g2, new int[]{borderW, borderW, width, height}, borderColors);
        g2.setColor(i);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Matches the rule in setFocused: a widget can be selected exactly when it could take focus.
     */
    public boolean isSelectable() {
        if (focusable == false && frame == null) return false;
        return true;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public Widget getTarget() {
        return this;
    }

    public void setBackgroundColor(int rgba) {
        this.backgroundColor = rgba;
    }

    public void setForegroundColor(int rgb) {
        this.foregroundColor = rgb;
    }

    public void setParent(ChildContainer uicontainer) {
        parent = uicontainer;
    }

    /**
     * Falls back to the theme's gray when no non-negative textColor is set.
     */
    public int getTextColor() {
        if (this.textColor >= 0) return this.textColor;
        return Theme.colorGray;
    }

}
