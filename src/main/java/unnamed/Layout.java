package unnamed;

import java.util.Vector;

/**
 * Colour and layout helpers shared by the screens.
 */
public final class Layout {
    private Layout() {
    }

    /**
     * Adds delta to each colour channel, clamped to 0..255: a negative delta darkens.
     */
    public static int adjustColor(int color, int delta) {
        int r = Math.max(0, Math.min(255, ((color >> 16) & 0xFF) + delta));
        int g = Math.max(0, Math.min(255, ((color >> 8) & 0xFF) + delta));
        int b = Math.max(0, Math.min(255, (color & 0xFF) + delta));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The colour half way between the two.
     */
    public static int blend(int a, int b) {
        return ((a >> 1) & 0x7F7F7F) + ((b >> 1) & 0x7F7F7F);
    }

    public static boolean contains(Vector v, Widget w) {
        return v.contains(w);
    }

    /**
     * A menu placed at x, y with the given width (a negative value leaves it as it is), holding
     * item when item is not null.
     */
    public static MenuList createMenu(String title, int x, int y, int width, Widget item) {
        MenuList menu = new MenuList(title);
        if (x >= 0) menu.setOffsetX(x);
        if (y >= 0) menu.setScrollTop(y);
        if (width >= 0) menu.setAvailableWidth(width);
        if (item != null) menu.add(item);
        return menu;
    }

    /**
     * A row of the two buttons, each taking half the width.
     */
    public static FlowContainer createRow(UIButton left, UIButton right) {
        FlowContainer row = new FlowContainer(2);
        row.addChild(left, 0, 50, 1);
        row.addChild(right, 1, 50, 1);
        return row;
    }

    /**
     * Centres the widget in a row, width pixels wide.
     */
    public static FlowContainer wrap(Widget w, int width) {
        FlowContainer row = new FlowContainer(3);
        row.showBorder = false;
        row.addChild(new Label(""), 0, 50, 1);
        row.addChild(w, 1, width, 0);
        row.addChild(new Label(""), 2, 50, 1);
        row.selectChild(w);
        return row;
    }
}
