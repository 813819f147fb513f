/*
 * A full-screen menu list that paints a command bar with two icons and a title on top, a
 * scrollable body of child widgets, an optional overlay menu anchored above the footer, a stack of
 * pop-up sub-screens, and a footer holding two soft-key labels. Keys enter through handleKey,
 * which routes them to the topmost sub-screen, then to a visible overlay, and otherwise to
 * soft-key logic, the selected child and up/down navigation. paintMenu draws everything and caches
 * its PaintContext in graphics, which updateRegion, scrollBy, setBounds and the size methods read
 * later. Redrawing is driven by dirty flags: bodyDirty, setDirty, and rectangle tests that mark
 * only widgets overlapping a closed menu. requestRepaint hands the screen to the display and folds
 * re-entrant requests into one extra pass.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends MenuList implements ChildContainer {
    /**
     * Context menu opened by the right soft key; when visible it takes key input and is painted
     * bottom-anchored at no more than half the body height.
     */
    public MenuList overlay;
    /**
     * Raised around the super call in setItemAt and around the repeated handleKey calls in
     * scrollByKey, then restored; read through isLayoutLocked.
     */
    public boolean layoutLocked = false;
    /**
     * Forces the list under an open overlay or sub-screen to repaint on the next paintMenu, which
     * clears it again.
     */
    boolean bodyDirty = false;
    private Display display = null;
    /**
     * Stack of open pop-up menus; the last element is the topmost one, which receives keys and
     * supplies the soft-key labels.
     */
    public Vector subScreens;
    public Label titleBar = new Label("");
    /**
     * Three slots: left icon at 0, title grid at 1, right icon at 2; setLeftCommand and
     * setRightCommand index these slots directly.
     */
    public FlowContainer commandBar = new FlowContainer(3);
    public FillBox fillBox = null;
    /**
     * Two slots holding the soft-key labels, ordered by text direction in the constructor.
     */
    public FlowContainer footer = new FlowContainer(2);
    /**
     * Text is rewritten by paintMenu on every paint from the selection, overlay or top sub-screen.
     */
    public Label softKeyLeft2 = new Label("", 42);
    public Label softKeyRight2 = new Label("", 42);
    public MenuScreen parentMenu = null;

    // cached by paintMenu
    public PaintContext graphics;
    /**
     * Most-recent-first list of widgets; bringToFront moves an entry to index 0, and setDirty
     * empties the list.
     */
    private Vector recentItems = new Vector(10);
    /**
     * Only read and written through the accessors here.
     */
    public boolean wrapAround = true;

    /**
     * Set while display.show runs, so a nested requestRepaint is recorded in pendingUpdate instead
     * of recursing into show.
     */
    private boolean updating = false;
    private boolean pendingUpdate = false;


    /**
     * Empty hook for subclasses, as are onExit, onItemSelected, onMenuClose, onSubItemSelected and
     * onItemActivated.
     */
    public void onEnter() {
    }


    public void onExit() {
    }

    public MenuScreen() {
        super("Screen");
        softKeyLeft2.setFocusable(true);
        softKeyRight2.setFocusable(true);
        softKeyRight2.setPadding(2, 0);
        softKeyLeft2.setPadding(2, 0);
        titleBar.setFocusable(true);
        Display d = Display.getDisplay();
        Bitmap leftIcon = d.leftIcon;
        Bitmap rightIcon = d.rightIcon;
        // The title row height comes from the left icon, or from the right icon on devices with
        // pointer events.
        int wh = d.leftIcon.getImage().getHeight();
        if (Display.getDisplay().hasPointerEvents()) {

            wh = d.rightIcon.getImage().getHeight();
        }

        // The grid stacks the fill box in slot 0 over the title in slot 1, which gets the icon
        // height wh.
        FixedGrid fg = new FixedGrid(2, wh);
        fillBox = new FillBox(1);
        fillBox.setForegroundColor(Theme.colorDark);
        fg.setItem(fillBox, 0, 1, 0);
        fg.setItem(titleBar, 1, wh, 0);
        // Icons take their own widths; the title grid fills the middle slot between them.
        commandBar.addChild(new IconItem(leftIcon), 0, leftIcon.getWidth(), 0);
        commandBar.addChild(fg, 1, 100, 1);
        commandBar.addChild(new IconItem(rightIcon), 2, rightIcon.getWidth(), 0);

        commandBar.setBackgroundColor(Theme.colorDark);
        titleBar.setBackgroundColor(Theme.colorDark);
        titleBar.setForegroundColor(Theme.colorMuted);
        titleBar.font = Theme.fontRegular;
        titleBar.alignment = Graphics.HCENTER;
        commandBar.setContainer(this);

        // Own child list and sub-screen stack start empty, with nothing selected, so the first
        // DOWN key searches from index 0.
        items = new Vector();
        subScreens = new Vector();
        display = d;
        selected = -1;
        // Start at full display size; paintMenu resets measuredSize to the display height on each
        // paint.
        availableWidth = d.getWidth();
        measuredSize = d.getHeight();
        footer.showBorder = false;
        footer.setFocusable(false);
        // Touch-scrolling devices switch the soft-key labels to setPadding(0, 5) in place of (2,
        // 0).
        if (Display.getDisplay().hasPointerMotionEvents()) {
            softKeyLeft2.setPadding(0, 5);
            softKeyRight2.setPadding(0, 5);
        }
        // In right-to-left mode the footer is mirrored. The slot order is swapped and the label
        // alignments below are swapped with it.
        if (!Theme.rightToLeft) {
            footer.addChild(softKeyLeft2, 0, 50, 1);
            footer.addChild(softKeyRight2, 1, 50, 1);
        } else {
            footer.addChild(softKeyRight2, 0, 50, 1);
            footer.addChild(softKeyLeft2, 1, 50, 1);
        }
        softKeyLeft2.setContainer(this);
        softKeyRight2.setContainer(this);
        softKeyLeft2.setBackgroundColor(Theme.colorDark);
        softKeyLeft2.setForegroundColor(Theme.colorMuted);
        softKeyLeft2.font = Theme.fontRegular;
        softKeyLeft2.alignment = !Theme.rightToLeft ? Graphics.LEFT : Graphics.RIGHT;

        softKeyRight2.setBackgroundColor(Theme.colorDark);
        softKeyRight2.setForegroundColor(Theme.colorMuted);
        softKeyRight2.font = Theme.fontRegular;
        softKeyRight2.alignment = !Theme.rightToLeft ? Graphics.RIGHT : Graphics.LEFT;
        // The screen acts as its own container.
        container = this;
    }

    /**
     * Appends, wires the child to this screen, marks it dirty and returns its index; on an empty
     * list the result is 0.
     */
    public final int add(Widget item) {
        getChildren().addElement(item);
        item.setContainer(this);
        item.setParent(this);
        item.setDirty(true);
        requestRepaint();

        return getChildren().size() - 1;
    }

    /**
     * Pushes a menu on top of the stack, so it becomes the target of keys and soft-key labels;
     * bodyDirty makes the list repaint under it.
     */
    public final void addSubScreen(MenuList submenu) {
        subScreens.addElement(submenu);
        submenu.setDirty(true);
        submenu.setContainer(this);
        bodyDirty = true;
        requestRepaint();
    }

    /**
     * A null menu or one not on the stack only triggers a repaint.
     */
    public final void removeSubScreen(MenuList submenu) {
        if (submenu != null && subScreens.contains(submenu)) {
            bodyDirty = true;
            submenu.setVisible(false);
            submenu.delegate = null;
            // Removed before updateRegion, so the region test marks what lay under the menu dirty
            // but not the closed menu itself.
            subScreens.removeElement(submenu);
            // The rectangle is {left, top, right, bottom}: offsetX to offsetX + availableWidth
            // across, scrollTop to scrollTop + preferred height down.
            updateRegion(new int[]{submenu.offsetX, submenu.scrollTop,
                                   submenu.offsetX + submenu.availableWidth,
                                   submenu.scrollTop + submenu.getPreferredSize(graphics)});
        }
        requestRepaint();
    }

    /**
     * Hides and detaches each menu and marks whatever each one covered dirty, then empties the
     * stack and repaints once.
     */
    public final void clearSubScreens() {
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            MenuList o = (MenuList) e.nextElement();
            o.setVisible(false);
            o.delegate = null;
            updateRegion(new int[]{o.offsetX, o.scrollTop, o.offsetX + o.availableWidth,
                                   o.scrollTop + o.getPreferredSize(graphics)});
        }
        subScreens.removeAllElements();
        requestRepaint();
    }

    public final boolean containsSubScreen(MenuList submenu) {
        return subScreens.contains(submenu);
    }

    /**
     * Valid positions run from 0 to size inclusive; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void insert(int index, Widget item) {
        if (index >= 0 && index <= getChildren().size()) {
            int prevSel = selected;
            getChildren().insertElementAt(item, index);
            // Inserting at or above the selection shifts it down by one so the same widget stays
            // selected: with selected 2 and index 1, select(3) is called; with no selection (-1)
            // nothing changes.
            if (index <= prevSel) select(++prevSel);
            item.setContainer(this);
            item.setParent(this);
            item.setDirty(true);
            // Every child from index onward has moved down a row, so each is marked dirty.
            for (int i = index; i < getChildren().size();) {
                ((Widget) getChildren().elementAt(i++)).setDirty(true);
            }
            requestRepaint();
        } else {
            throw new ArrayIndexOutOfBoundsException("Invalid menu pos: " + getChildren() + ", " + getChildren().size());
        }
    }

    /**
     * Children after pos move up a row and are marked dirty; removing the selected row or one
     * above it lowers selected by one, so removing row 0 while it is selected leaves -1.
     */
    public final Widget removeAt(int pos) {
        Widget item = super.removeAt(pos);
        for (int i = pos; i < getChildren().size(); i++) {
            ((Widget) getChildren().elementAt(i)).setDirty(true);
        }
        if (selected >= pos) selected--;
        // Keeps the visible window inside the shorter list; on an empty list lastVisible becomes
        // -1.
        if (firstVisible > (getChildren().size() - 1))
            firstVisible = 0;
        if (lastVisible > getChildren().size() - 1)
            lastVisible = getChildren().size() - 1;
        requestRepaint();
        return item;
    }

    /**
     * Returns false without changes when the widget is not a child.
     */
    public final boolean remove(Widget item) {
        int pos = indexOf(item);
        if (pos >= 0) {
            removeAt(pos);
            return true;
        } else {
            return false;
        }
    }

    public final void clear() {
        super.clear();
        firstVisible = 0;
        lastVisible = 0;
        requestRepaint();
    }

    /**
     * The lock is raised only for the super call and then set back to its earlier value, so a
     * caller that already held it keeps it.
     */
    public final Widget setItemAt(int index, Widget item) {
        boolean locked = isLayoutLocked();
        layoutLocked = true;
        Widget tmp = super.setItemAt(index, item);
        layoutLocked = locked;
        item.setContainer(this);
        item.setParent(this);
        requestRepaint();
        return tmp;
    }

    /**
     * Uses oldItem's current index to place newItem.
     */
    public final void replaceItem(Widget oldItem, Widget newItem) {
        setItemAt(indexOf(oldItem), newItem);
    }

    /**
     * Null clears the overlay; a non-null menu is wired to this screen.
     */
    public final void setOverlay(MenuList menu) {
        overlay = menu;
        if (overlay != null)overlay.setContainer(this);
    }

    public final MenuList getOverlay() {
        return overlay;
    }

    public void onItemSelected(Widget subitem) {
    }

    public void onMenuClose() {
    }

    /**
     * Returns true when the key was used; any exception is swallowed and the value of ret at that
     * point is returned.
     */
    public boolean handleKey(int code) {
        boolean ret = false;
        try {
            // An open sub-screen or visible overlay takes every key, and the list under it is
            // flagged for repaint.
            if (subScreens.size() > 0) {
                handleMenuKey((MenuList) subScreens.elementAt(subScreens.size() - 1), code);
                ret = true;
                bodyDirty = true;
            } else if (overlay != null && overlay.visible) {
                handleMenuKey(overlay, code);
                ret = true;
                bodyDirty = true;
            } else {
                MenuList contMenu = null;
                int rightSoftKey = -7;
                int leftSoftKey = -6;
                // The selected row's menu is its target's frame, or its own frame when there is no
                // target. An overlay of exactly two children with no row menu runs child 0 at
                // once; one child is run at once; otherwise the overlay opens. With two children
                // and a row menu it opens too.
                if (code == rightSoftKey) {
                    DebugLog.reset();
                    if (overlay != null) {
                        int size = overlay.getChildren().size();
                        Widget target = null;
                        if ((selected >= 0) && selected < items.size()) {
                            target = ((Widget) getChildren().elementAt(selected)).getTarget();
                        }
                        if (target != null)
                            contMenu = target.getFrame();
                        else if ((selected >= 0) && selected < items.size())
                            contMenu = ((Widget) getChildren().elementAt(selected)).getFrame();

                        if (size == 2 && contMenu == null) {
                            onSubItemSelected(overlay, (Widget) overlay.getChildren().elementAt(0));
                        } else if (size > 1) {
                            overlay.setVisible(true);
                            requestRepaint();
                        } else if (size == 1) {
                            onSubItemSelected(overlay, (Widget) overlay.getChildren().elementAt(0));
                        }
                    }
                    ret = true;
                } else if (code == leftSoftKey) {
                    new StringBuffer().append("UIscreen MENU_LEFT keyPressed ").append(selected).toString();
                    DebugLog.reset();
                    if ((selected >= 0) && selected < items.size()) {
                        Widget target = ((Widget) getChildren().elementAt(selected)).getTarget();
                        contMenu = null;
                        if (target != null)
                            contMenu = target.getFrame();
                        else
                            contMenu = ((Widget) getChildren().elementAt(selected)).getFrame();

                        new StringBuffer().append("contMenu ").append(contMenu).toString();
                        DebugLog.reset();
                        if ((selected >= 0) && contMenu != null) {
                            // A menu without a width is given the display width minus its left
                            // inset on both sides, so offsetX 10 on a 240-pixel display gives 220.
                            if (contMenu.availableWidth == 0) {
                                contMenu.availableWidth = Display.getDisplay().getWidth() -
                                                          (contMenu.offsetX << 1);
                            }
                            if (contMenu.getChildren().size() > 1) {
                                addSubScreen(contMenu);
                            } else if (contMenu.getChildren().size() == 1) {
                                onSubItemSelected(contMenu, (Widget) contMenu.getChildren().elementAt(0));
                            }
                        } else if ((overlay != null) && overlay.getChildren().size() == 2) {
                            onSubItemSelected(overlay, (Widget) overlay.getChildren().elementAt(1));
                        }
                    } else if (overlay != null) {
                        int size = overlay.getChildren().size();
                        if (size == 2) {
                            onSubItemSelected(overlay, (Widget) overlay.getChildren().elementAt(1));
                        }
                    }

                }
                // The selected item sees the key first. Up and down navigation only applies if
                // neither the item nor the soft-key handling above consumed the key.
                if (selected >= 0) {
                    // The selected child is offered the key even after soft-key handling; its
                    // result is ORed in, so either one can mark the key as used.
                    ret = ((Widget) getChildren().elementAt(selected)).handleKey(code) || ret;
                }
                int action = display.getGameAction(code);
                if (!ret) {
                    switch (action) {
                    case Canvas.UP:
                        // At row 0 UP does nothing; with no selection the search starts at 0.
                        if (selected != 0) {
                            int from = 0;
                            if (selected >= 0)
                                from = selected - 1;
                            int l = findSelectable(from, false);
                            if (l >= 0 && l < getChildren().size()) {
                                ret = true;
                                // A selectable result moves focus; otherwise the list scrolls back
                                // to the top and the rows up to lastVisible are redrawn.
                                if (((Widget) getChildren().elementAt(l)).isSelectable()) {
                                    if (selected >= 0)
                                        ((Widget) getChildren().elementAt(selected)).setFocused(false);
                                    selected = l;
                                    ((Widget) getChildren().elementAt(selected)).setFocused(true);
                                } else {
                                    firstVisible = 0;
                                    for (int i3 = 0; i3 <= lastVisible; i3++) {
                                        ((Widget) getChildren().elementAt(i3)).setDirty(true);
                                    }

                                }
                            }
                            requestRepaint();
                        }
                        break;
                    case Canvas.DOWN:
                        // DOWN does nothing on the last row; with no selection the search starts
                        // at 0.
                        if (selected != getChildren().size() - 1) {
                            int from = 0;
                            if (selected >= 0)
                                from = selected + 1;
                            int l = findSelectable(from, true);
                            if (l >= 0 && l < getChildren().size()) {
                                ret = true;
                                if (((Widget) getChildren().elementAt(l)).isSelectable()) {
                                    if (selected >= 0)
                                        ((Widget) getChildren().elementAt(selected)).setFocused(false);
                                    selected = l;
                                    ((Widget) getChildren().elementAt(selected)).setFocused(true);
                                } else if (lastVisible < (getChildren().size() - 1)) {
                                    // Sums the heights of the rows below lastVisible, then drops
                                    // rows from the top until that height is covered: with 30
                                    // pixels below and 20-pixel rows, firstVisible advances twice
                                    // (30, 10, -10). The do-while always advances at least once.
                                    int l2 = 0;
                                    for (int i2 = lastVisible + 1; i2 < getChildren().size(); i2++) {
                                        l2 += ((Widget) getChildren().elementAt(i2)).getPreferredSize(graphics);

                                    }
                                    do {
                                        l2 -= ((Widget) getChildren().elementAt(firstVisible)).getPreferredSize
                                                (graphics);
                                        firstVisible++;
                                    }
                                    while (l2 > 0);
                                    for (int i3 = firstVisible; i3 < getChildren().size(); i3++)
                                        ((Widget) getChildren().elementAt(i3)).setDirty(true);

                                }
                            }
                            requestRepaint();
                        }

                        break;
                    }
                }
                // the 'g' key acts as fire
                if (code == 103) {
                    action = Canvas.FIRE;
                }
                // Fire on a selected row reports its target and counts as used even when the
                // target is null.
                if (action == Canvas.FIRE && selected >= 0) {
                    Widget item = ((Widget) getChildren().elementAt(selected)).getTarget();
                    if (item != null)
                        onItemActivated(item);
                    ret = true;

                }
            }
        } catch (Exception e) {
            // key handling errors are ignored
        }
        return ret;
    }

    /**
     * Right soft key and FIRE fall through to the menu's own handling, left soft key closes the
     * menu, and every other key goes to the menu as well.
     */
    final void handleMenuKey(MenuList menu, int code) {
        new StringBuffer().append("handleMenuKey ").append(code).toString();
        DebugLog.reset();
        Object[] subs = new Object[subScreens.size()];
        subScreens.copyInto(subs);
        boolean close = false;
        int rightSoftKey = -7;
        int leftSoftKey = -6;
        if (code == rightSoftKey ||
                display.getGameAction(code) == Canvas.FIRE) {
            // selection is handled below
        } else if (code == leftSoftKey) {
            // Closing hides the menu, marks what it covered dirty and detaches its owner's
            // delegate before it is taken off the stack.
            menu.setVisible(false);
            if (menu != null) {
                updateRegion(new int[]{menu.offsetX, menu.scrollTop,
                                       menu.offsetX + menu.availableWidth,
                                       menu.scrollTop + menu.getPreferredSize(graphics)});
            }
            if(menu.ownerMenu != null){
                menu.ownerMenu.delegate = null;
            }
            close = true;
        }
        int action = display.getGameAction(code);
        if (close) {
            removeSubScreen(menu);
            setDirty(true);
            requestRepaint();
            return;
        }
        // Returns the entry the key chose, or null when the key only moved within the menu.
        Widget item = menu.handleKey(code,action);

        if (item != null) {
            // A chosen entry with no submenu ends a ready menu: rows are laid out from the command
            // bar down, and each whose bottom edge reaches the menu's top is dirtied. With a
            // 20-pixel bar, 30-pixel rows and a top of 70, row 0 ends at 50 and stays clean while
            // row 1 ends at 80 and is redrawn.
            if (item.getFrame() == null) {
                if (menu.ready) {
                    menu.setVisible(false);
                    int top = menu.scrollTop;
                    int y = commandBar.getPreferredSize(graphics);
                    for (int p = firstVisible; p < getChildren().size(); p++) {
                        Widget w = (Widget) getChildren().elementAt(p);
                        y += w.getPreferredSize(graphics);
                        if (y >= top) {
                            w.setDirty(true);
                        }
                    }
                    if (overlay != null) {
                        overlay.setVisible(false);
                        overlay.delegate = null;
                    }
                }
                requestRepaint();
            }

            // The callback runs only for selection keys, and before the menu leaves the stack, so
            // it still sees the menu open.
            if (code == rightSoftKey || action == Canvas.FIRE) {
                onSubItemSelected(menu, item);
            }
            if (item.getFrame() == null) {
                if (menu.ready) {
                    removeSubScreen(menu);
                }
                requestRepaint();
            }
        }
    }

    /**
     * A call made while show is running sets pendingUpdate, and one further show runs when the
     * first returns. A failed show drops the pending request. The result is always true.
     */
    public boolean requestRepaint() {
        if (!updating) {
            try {
                updating = true;
                display.show(this);
            } catch (Exception e) {
                pendingUpdate = false;
            } finally {
                updating = false;
            }
            if (pendingUpdate) {
                pendingUpdate = false;
                return requestRepaint();
            }
        } else {
            pendingUpdate = true;
        }
        return true;
    }

    /**
     * The body spans from the command bar's height ty down to wh, the display height minus the
     * footer. Returns whether anything was drawn or a label changed, so callers can skip flushing.
     */
    public final boolean paintMenu(PaintContext g) {
        painted = false;
        graphics = g;
        measuredSize = Display.getDisplay().getHeight();
        int footerHeight = footer.getPreferredSize(g);
        int totalHeight = display.getHeight();
        int width = display.getWidth();

        int wh = totalHeight - footerHeight;
        int ty = (commandBar != null ? commandBar.getPreferredSize(g) : 0);
        int tx = 0;

        TextFont font = g.font;
        // The command bar is redrawn only when it is dirty.
        if (commandBar != null && commandBar.isDirty()) {
            commandBar.paint(g, width, ty);
            painted = true;
        }
        // After this, body coordinates start at 0 just below the command bar.
        g.setClip(tx, ty, width, wh - ty);
        g.translate(tx, ty);
        boolean modal = false;
        if ((overlay != null && overlay.visible) || subScreens.size() > 0) {
            modal = true;
        }
        // While a menu or overlay is open, the list underneath is only repainted when bodyDirty is
        // set.
        if (!modal || bodyDirty) {
            bodyDirty = false;
            int clipH;
            // Touch-scrolling devices lay out the whole list with no height limit; others clip the
            // list to the body height.
            if (Display.getDisplay().hasPointerMotionEvents()) {
                clipH = Integer.MAX_VALUE;
            } else {
                clipH = wh - ty;
            }
            paint(g, width, clipH);
            forgetItem(this);
            int remaining = wh - ty;
            int len = getChildren().size();
            // When the last row is on screen, the area under it is filled with the background.
            // With 200 pixels of body and three 40-pixel rows, ypos is 120 and an 80-pixel band is
            // filled; the scrollbar width is left out when scrolled.
            if (lastVisible == len - 1) {
                g.setColor(backgroundColor >= 0 ? backgroundColor : Theme.colorBackground);
                int ypos = 0;
                for (int i = firstVisible; i <= lastVisible; i++) {
                    ypos += ((Widget) getChildren().elementAt(i)).getPreferredSize(g);
                }
                g.translate(-g.graphics.getTranslateX(), ty + ypos - g.graphics.getTranslateY());

                int eH = remaining - ypos;
                int eW = width;
                if (scrolled) {
                    eW -= (Theme.padding + 1);
                }
                g.fillRect(1, 1, eW, eH);

                // The fill can cover open menus, so they are marked for redraw.
                if (overlay != null) {
                    overlay.setDirty(true);
                }
                for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
                    MenuList menu = (MenuList) e.nextElement();
                    menu.setDirty(true);
                }
                painted = true;
            }
        }
        if ((overlay != null) && overlay.visible && overlay.isDirty()) {
            // An overlay without a target focuses its first selectable child before painting.
            Widget item = overlay.getTarget();
            if (item == null || item == overlay) {
                for (Enumeration e = overlay.getChildren().elements(); e.hasMoreElements(); ) {
                    Widget w = (Widget) e.nextElement();
                    if (w.isSelectable()) {
                        overlay.selectChild(w);
                        break;
                    }
                }
            }
            overlay.setDirty(true);
            int ii = 0;
            int aW = width;
            if (Theme.rightToLeft) aW -= 29;
            // The overlay is anchored to the bottom of the body and is at most half of its height.
            // With wh 300 it is capped at 150, so scrollTop becomes 150. In normal mode it is
            // inset 29 pixels on the left, and in right-to-left mode 29 pixels on the right.
            int halfHeight = wh / 2;
            if (!Theme.rightToLeft) ii = 29;
            g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());

            g.setClip(tx, ty, width, wh - ty);
            int menuHeight = overlay.getPreferredSize(g);
            if (menuHeight > halfHeight) {
                menuHeight = halfHeight;
            }
            g.translate(ii, wh - menuHeight);
            overlay.offsetX = ii;
            overlay.scrollTop = wh - menuHeight;
            // The overlay is given at most the lower half of the body, wh minus halfHeight.
            int mh = wh - halfHeight;
            overlay.paint(g, aW - ii, mh);
            painted = true;
        }
        // Becomes 1 once any sub-screen exists and is used below as the "sub-screen open" flag for
        // the soft-key labels.
        int langOffset = 0;
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            langOffset = 1;
            painted = true;
            int a = g.graphics.getTranslateX();
            int b = g.graphics.getTranslateY();
            MenuList menu = (MenuList) e.nextElement();
            g.translate(-a, -b);
            // Each sub-screen is painted in absolute coordinates, kept below the command bar, may
            // extend down to the footer, and is drawn only when dirty.
            if (menu.scrollTop < ty) {
                menu.scrollTop = ty;
            }
            int totalMenuHeight = (display.getHeight() - footerHeight - menu.scrollTop);
            g.setClip(tx, ty, width, wh - ty);
            g.translate(menu.offsetX, menu.scrollTop);
            if (menu.isDirty()) {
                menu.setDirty(true);
                menu.paint(g, menu.availableWidth, totalMenuHeight);
                menu.setVisible(true);
            }
        }
        // Draws the body border, then moves the origin to wh + 1, where the footer starts.
        g.translate(-g.graphics.getTranslateX(), ty - g.graphics.getTranslateY());
        g.setClip(0, 0, display.getWidth(), display.getHeight() - 1);
        g.setColor(Theme.colorDark);
        g.drawRect(0, 0, width - 1, wh - ty);
        g.translate(0 - g.graphics.getTranslateX(), (wh + 1) - g.graphics.getTranslateY());
        // soft key labels
        String s1 = "";
        boolean overlaySubMenu = ((overlay != null) && overlay.visible);
        // With nothing open, the left label follows the selected row's menu: the text of a single
        // Label entry, otherwise the OK label, and empty when the row has no menu. With a menu
        // open, the top sub-screen's label is used, and a visible overlay overrides it.
        if (langOffset == 0 && !overlaySubMenu) {
            if (selected >= 0) {
                Widget item = ((Widget) getChildren().elementAt(selected)).getTarget();
                MenuList menu = null;
                if (item != null)
                    menu = item.getFrame();
                else
                    menu = ((Widget) getChildren().elementAt(selected)).getFrame();

                if (menu != null) {
                    if (menu.getChildren().size() == 1) {
                        Widget subItem = (Widget) menu.getChildren().elementAt(0);
                        if (subItem instanceof Label)
                            s1 = ((Label) subItem).text;
                        else
                            s1 = Theme.okLabel;
                    } else {
                        s1 = Theme.okLabel;
                    }
                }
            }
        } else {
            if (langOffset != 0) {
                s1 = ((MenuList) subScreens.elementAt(subScreens.size() - 1)).softKeyLeft;
            }
            if (overlay != null && overlay.visible) {
                s1 = overlay.softKeyLeft;
            }
        }
        String s2 = "";
        // With the overlay closed and no sub-screen, one overlay entry shows its own text. Two
        // entries with an empty left label show child 0 on the right and child 1 on the left,
        // matching what handleKey runs for each soft key; any other count shows the menu label.
        if (overlay != null && !overlay.visible && !(langOffset != 0)) {
            if (overlay.getChildren().size() == 1)
                s2 = ((Label) overlay.getChildren().elementAt(0)).text;
            else if (overlay.getChildren().size() == 2 && s1.length() == 0) {
                s2 = ((Label) overlay.getChildren().elementAt(0)).text;
                s1 = ((Label) overlay.getChildren().elementAt(1)).text;
            } else {
                s2 = Theme.menuLabel;
            }
        } else {
            if (overlay != null && overlay.visible || langOffset != 0) {
                if (langOffset != 0) {
                    s2 = ((MenuList) subScreens.elementAt(subScreens.size() - 1)).softKeyRight;
                }
                if (overlay != null && overlay.visible) {
                    s2 = overlay.softKeyRight;
                }
            }
        }
        // Labels are reset only when their text changes, and a change counts as painted.
        if (s2.compareTo(softKeyRight2.text) != 0) {
            softKeyRight2.setText(s2);
            painted = true;
        }
        if (s1.compareTo(softKeyLeft2.text) != 0) {
            softKeyLeft2.setText(s1);
            painted = true;
        }
        if (footer.isDirty()) {
            footer.paint(g, width, footer.getPreferredSize(g));
        }
        // Keeps both soft-key labels at the front of the recent-items list after every paint.
        bringToFront(softKeyLeft2);
        bringToFront(softKeyRight2);
        g.setFont(font);
        return painted;
    }

    /**
     * When content is taller than maxHeight, either pins scrollTop at the overflow and shifts
     * content up by it, returning the full height, or anchors scrollTop at the clip's absolute
     * top, shrinks measuredSize to the clip height and marks the list scrolled.
     */
    protected final int fitHeight(PaintContext g, int maxHeight) {
        if (measuredSize > maxHeight) {
            int origin = scrollTop;
            int cy = g.graphics.getClipY();
            int ty = g.graphics.getTranslateY();
            if (origin - cy - ty > measuredSize - maxHeight) {
                scrollTop = (measuredSize - maxHeight);
                g.translate(0, -measuredSize + maxHeight);
                maxHeight = measuredSize;
            } else {
                scrollTop = (ty + cy);
                measuredSize = g.graphics.getClipHeight();
                int add = scrollTop;
                g.translate(0, add - g.graphics.getTranslateY());
                scrolled = true;
            }
        }
        // Touch-scrolling devices recompute scrolled as content taller than the body: on a
        // 320-pixel display with 20-pixel bars the body is 279, so 400 pixels of content scroll.
        if (Display.getDisplay().hasPointerMotionEvents()) {
            int ch = commandBar.getPreferredSize(g);
            int fh = footer.getPreferredSize(g);
            scrolled = (Display.getDisplay().getHeight() - ch - fh - 1 < measuredSize);
        }
        return maxHeight;
    }

    /**
     * Touch-scrolling devices size the thumb against the body height between the bars, not the
     * value passed in.
     */
    protected final int computeThumbSize(int viewportHeight, int maxHeight) {
        if (Display.getDisplay().hasPointerMotionEvents()) {
            PaintContext g = graphics;
            int ch = commandBar.getPreferredSize(g);
            int fh = footer.getPreferredSize(g);
            viewportHeight = Display.getDisplay().getHeight() - ch - fh - 1;
        }
        return super.computeThumbSize(viewportHeight, maxHeight);
    }

    protected final int computeIndicatorPos(PaintContext g, int viewportHeight, int thumbSize) {

        if (Display.getDisplay().hasPointerMotionEvents()) {
            int ch = commandBar.getPreferredSize(g);
            int fh = footer.getPreferredSize(g);
            int vis = Display.getDisplay().getHeight() - ch - fh - 1;
            // scrollOffset runs from 0 down to vis - measuredSize. At the bottom the thumb is
            // pinned to the end; otherwise it is proportional: offset -100, vis 279 and content
            // 558 give 100 * 279 / 558 = 50.
            if (scrollOffset == vis - measuredSize) {
                return vis - thumbSize;
            } else {
                return (-scrollOffset * vis) / measuredSize;
            }
        }
        return super.computeIndicatorPos(g, viewportHeight, thumbSize);
    }

    /**
     * True only when b exceeds a; equal values do not overflow.
     */
    protected final boolean hasOverflow(int a, int b) {
        if (b > a)return true;
        return false;
    }

    protected final boolean isAtEnd(int a, int b) {
        if (b == a)return true;
        return false;
    }

    /**
     * Does nothing here; paintMenu sets its own clip rectangles.
     */
    protected final void setClip(PaintContext g, int wh, int h) {
    }

    public final String getTitle() {
        return titleBar.text;
    }

    public final void setTitle(String title) {
        titleBar.setText(title);
    }

    /**
     * Re-measures and dirties every child for the new size, scrolls back to the top, and pulls
     * sub-screens up and left until they fit. With scrollTop 200, height 100 and h 250, the bottom
     * at 300 overshoots by 50, so scrollTop becomes 150.
     */
    public final void setBounds(int w, int h) {
        PaintContext g = graphics;
        int ch = commandBar.getPreferredSize(g);
        h = h - ch;
        firstVisible = 0;
        for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
            Widget item = (Widget) e.nextElement();
            item.getPreferredSize(g);
            item.setDirty(true);
        }
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            MenuList subItem = (MenuList) e.nextElement();
            int b = subItem.scrollTop + subItem.getPreferredSize(g);
            if (b > h) {
                subItem.scrollTop = subItem.scrollTop - (b - h);
            }
            b = subItem.offsetX + subItem.availableWidth;
            if (b > w) {
                subItem.offsetX = subItem.offsetX - (b - w);
            }
            if (subItem.offsetX < w || subItem.scrollTop < h) {
                subItem.setDirty(true);
            }
        }
        commandBar.setDirty(true);
        footer.setDirty(true);
    }

    public void onSubItemSelected(MenuList menu, Widget subitem) {
    }

    public void onItemActivated(Widget subitem) {
    }

    public final PaintContext getGraphics() {
        return graphics;
    }

    public final synchronized boolean isLayoutLocked() {
        return layoutLocked;
    }

    public final void setLayoutLocked(boolean l) {
        layoutLocked = l;
    }

    /**
     * Marks dirty every row, sub-screen and visible overlay that overlaps region, given as {left,
     * top, right, bottom} in screen coordinates; rows are laid out from the command bar's height
     * starting at firstVisible.
     */
    private void updateRegion(int[] region) {
        int height = commandBar.getPreferredSize(graphics);
        for (int i = firstVisible; i < getChildren().size(); i++) {
            height = placeItem((Widget) getChildren().elementAt(i), region, height);
        }
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();)
            paintSubScreen((MenuList) e.nextElement(), region);

        if (overlay != null && overlay.visible)paintSubScreen(overlay, region);
    }

    /**
     * Each row spans the full width; the returned bottom edge becomes the next row's top.
     */
    private int placeItem(Widget subitem, int[] r1, int hThis) {
        int x = availableWidth;
        int y2 = hThis + subitem.getPreferredSize(graphics);
        int[] region = new int[]{0, hThis, x, y2};
        if (rectsIntersect(r1, region))subitem.setDirty(true);
        return y2;
    }

    /**
     * Edges are inclusive, so touching rectangles count: {0,0,10,10} and {10,5,20,15} intersect.
     */
    private static boolean rectsIntersect(int[] a, int[] b) {
        int ax = a[0];
        int ay = a[1];
        int ax2 = a[2];
        int ay2 = a[3];
        int bx = b[0];
        int by = b[1];
        int bx2 = b[2];
        int by2 = b[3];
        if (bx2 >= ax &&
                ax2 >= bx &&
                by2 >= ay &&
                ay2 >= by) {
            return true;
        }
        return false;
    }

    /**
     * Opens the clip to the whole display while sizes are measured and restores the caller's clip
     * afterwards; every widget except old that overlaps rect is marked dirty.
     */
    public final void paintExcept(MenuList old, int[] rect) {
        PaintContext g = graphics;
        int width = g.graphics.getClipWidth();
        int wh = g.graphics.getClipHeight();
        int tx = g.graphics.getClipX();
        int ty = g.graphics.getClipY();

        int disp_w = Display.getDisplay().getWidth();
        int wh2 = Display.getDisplay().getHeight();

        g.setClip(0, 0, disp_w, wh2);

        int height = commandBar.getPreferredSize(g);
        for (int i = firstVisible; i < items.size(); i++) {
            height = placeItem((Widget) getChildren().elementAt(i), rect, height);
        }
        if (overlay != null && overlay != old && overlay.visible) {
            paintSubScreen(overlay, rect);
        }

        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            MenuList o = (MenuList) e.nextElement();
            if (o != old) {
                paintSubScreen(o, rect);
            }
        }

        g.setClip(tx, ty, width, wh);
    }

    /**
     * Only marks the menu dirty when its rectangle overlaps r1; drawing happens in the next
     * paintMenu.
     */
    private void paintSubScreen(MenuList o, int[] r1) {
        int x = o.offsetX;
        int x2 = o.offsetX + o.availableWidth;
        int y = o.scrollTop;
        int y2 = o.scrollTop + o.getPreferredSize(graphics);
        int[] r2 = new int[]{x, y, x2, y2};
        if (rectsIntersect(r1, r2))o.setDirty(true);
    }


    /**
     * The bars and bodyDirty are always set, whatever the value of flag, and the recent-items list is
     * emptied.
     */
    public final void setDirty(boolean flag) {
        super.setDirty(flag);
        // The flag is passed unchanged to each sub-screen and to the overlay.
        for (Enumeration e = subScreens.elements(); e.hasMoreElements();) {
            Widget item = (Widget) e.nextElement();
            item.setDirty(flag);
        }
        if (overlay != null) overlay.setDirty(flag);
        commandBar.setDirty(true);
        footer.setDirty(true);
        recentItems.removeAllElements();
        bodyDirty = true;
    }


    /**
     * Widens the visible window to include the new selection but never moves lastVisible up.
     */
    public final void select(int index) {
        super.select(index);
        if (index > lastVisible)
            lastVisible = index;
    }

    /**
     * UP and DOWN repeat the key five times under the layout lock, then repaint once; other keys
     * are ignored.
     */
    public final void scrollByKey(int code) {
        switch (Display.getDisplay().getGameAction(code)) {
        case Canvas.UP:
        case Canvas.DOWN:
            layoutLocked = true;
            for (int i = 0; i < 5; i++) {
                handleKey(code);
            }
            layoutLocked = false;
            requestRepaint();
        }
    }

    /**
     * Removes any earlier entry first, so each widget appears once, at index 0.
     */
    public final void bringToFront(Widget item) {
        recentItems.removeElement(item);
        recentItems.insertElementAt(item, 0);
    }

    public final void forgetItem(Widget item) {
        recentItems.removeElement(item);
    }

    public final Vector getRecentItems() {
        return recentItems;
    }

    public final boolean isWrapAround() {
        return wrapAround;
    }

    public final void setWrapAround(boolean flag) {
        wrapAround = flag;
    }

    public final void setParentMenu(MenuScreen parent) {
        parentMenu = parent;
    }

    public final MenuScreen getParentMenu() {
        return parentMenu;
    }

    /**
     * Changes slot 2 of the command bar, which the constructor fills with the right icon;
     * setLeftCommand does the same for slot 0.
     */
    public final void setRightCommand(Bitmap i) {
        ((Label) commandBar.children[2]).setIcon(i);
    }

    public final void setLeftCommand(Bitmap i) {
        ((Label) commandBar.children[0]).setIcon(i);
    }

    /**
     * Without touch scrolling the size is the clip height. Otherwise each child is measured with
     * the clip cut to the remaining height while the origin steps down, then the origin and clip
     * are restored. The result is at least the clip height: children of 100 and 100 in a 280 clip
     * give 280.
     */
    public final int getPreferredSize(PaintContext g) {

        int h = g.graphics.getClipHeight();
        if (!Display.getDisplay().hasPointerMotionEvents()) {
            measuredSize = h;
            return measuredSize;
        }
        int cy = g.graphics.getClipY();
        int cx = g.graphics.getClipX();
        int w = g.graphics.getClipWidth();
        int tx = g.graphics.getTranslateX();
        int ty = g.graphics.getTranslateY();
        int wh = h;
        measuredSize = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Widget item = (Widget) e.nextElement();
            g.setClip(0, 0, 0, wh);
            int h1 = item.getPreferredSize(g);
            g.translate(0, h1);
            wh -= h1;
            measuredSize += h1;
        }
        g.translate(tx - g.graphics.getTranslateX(), ty - g.graphics.getTranslateY());
        g.setClip(cx, cy, w, h);
        if (measuredSize < h) measuredSize = h;
        return measuredSize;
    }

    /**
     * Ignores both arguments and forces a full redraw.
     */
    public void setFocusedArea(int height, int width) {
        bodyDirty = true;
        setDirty(true);
    }

    /**
     * Scrolls a visible overlay first, then the top sub-screen, else the list itself. A positive
     * pos moves toward the top. The offset stays between vis - measuredSize and 0: with vis 279,
     * content 400 and offset -150, 400 - 150 = 250 is within vis, so the offset becomes -121.
     */
    public final void scrollBy(int pos) {
        if (overlay != null && overlay.visible) {
            overlay.scrollBy(pos);
        } else if (subScreens.size() > 0) {
            ((MenuList) subScreens.elementAt(subScreens.size() - 1)).scrollBy(pos);
        } else {
            scrollOffset += pos;
            if (scrollOffset > 0) scrollOffset = 0;
            PaintContext g = graphics;
            int ch = commandBar.getPreferredSize(g);
            int fh = footer.getPreferredSize(g);
            int vis = Display.getDisplay().getHeight() - ch - fh - 1;
            if (measuredSize <= vis) {
                scrollOffset = 0;
            } else if (measuredSize + scrollOffset <= vis) {
                scrollOffset = vis - measuredSize;
            }
        }
    }


    /**
     * Empty here; commands are not acted on by this screen.
     */
    public void commandAction(Command command, Displayable displayable) {

    }

    /**
     * Has no static state to reset.
     */
    public static void resetStatics() {

    }
}
