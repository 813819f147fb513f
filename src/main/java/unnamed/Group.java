/*
 * A container widget with a fixed-size array of children and at most one selected child. It routes
 * focus, dirtiness, colours and key events between the group and its children. Selection moves
 * through selectChild, setSelectedIndex and key handling, and each of these focuses the chosen
 * child and unfocuses the others. paintContent lays children out along one axis, splitting space
 * between fixed-size and weighted children. The axis and the per-child painting come from the
 * abstract hooks that subclasses such as FlowContainer supply. Keys reach the children only after
 * the group has been entered, either by focus when showBorder is false or by FIRE/-7.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Group extends Widget implements ChildContainer {

    /**
     * Index into children of the selected child. -1 means nothing is selected yet, and
     * activateCurrent then picks the first selectable child.
     */
    protected int selectedIndex = -1;

    /**
     * True while keys are routed into the children. Until then the group itself handles keys, and
     * only the enter key is acted on.
     */
    private boolean childActive = false;

    /**
     * When true, the group draws a dotted focus border and waits for FIRE/-7 before activating its
     * children. When false, gaining focus activates them at once.
     */
    public boolean showBorder;

    protected Widget[] children;

    /**
     * Game actions that step the selection backwards and forwards. Subclasses set them to match
     * their layout axis.
     */
    protected int prevKey = 0;

    protected int nextKey = 1;

    /**
     * Returns a new Vector each call, so callers can change it without touching the children
     * array.
     */
    public final Vector getChildren() {
        Vector vector = new Vector();
        for (int i = 0; i < children.length; i++)
            vector.addElement(children[i]);
        return vector;
    }

    /**
     * Ignores calls that do not change the state. Losing focus also unfocuses the selected child
     * and leaves the children, so the next key goes back to the group.
     */
    public final void setFocused(boolean flag) {
        if (flag == focused)
            return;
        focused = flag;
        setDirty(true);
        if (!focused && selectedIndex >= 0 && selectedIndex < children.length)
            children[selectedIndex].setFocused(false);
        if (!focused)
            childActive = false;
        if (!showBorder && focused) {
            childActive = true;
            activateCurrent();
        }
    }

    /**
     * With no selection yet, this scans forward to the first selectable child. If none exists,
     * selectedIndex ends at children.length, and the range check below then skips focusing.
     */
    void activateCurrent() {
        if (selectedIndex == -1) {
            do
                selectedIndex++;
            while (selectedIndex < children.length && !children[selectedIndex].isSelectable());
        }
        if (selectedIndex >= 0 && selectedIndex < children.length)
            children[selectedIndex].setFocused(true);
    }

    public final void setContainer(MenuScreen uicontainer2) {
        container = uicontainer2;
        for (int i = 0; i < children.length; i++)
            if (children[i] != null) children[i].setContainer(container);
    }

    /**
     * Marks the whole subtree, so a full repaint of the group also repaints every child.
     */
    public final void setDirty(boolean flag) {
        dirty = flag;
        for (int i = 0; i < children.length; i++)
            children[i].setDirty(flag);
    }

    /**
     * The group counts as dirty when any child is, so a change deep in the tree reaches the paint
     * pass.
     */
    public final boolean isDirty() {
        for (int i = 0; i < children.length; i++)
            if (children[i].isDirty())
                return true;
        return (dirty);
    }

    /**
     * Unfocuses every child except the selected one, then redraws the whole group so the old and
     * new highlights both update.
     */
    private void applySelection() {
        for (int i = 0; i < children.length; i++)
            if (selectedIndex != i)
                children[i].setFocused(false);
        if (selectedIndex >= 0)
            children[selectedIndex].setFocused(true);
        setDirty(true);
        requestRepaint();
    }

    public final Widget getChild(int i) {
        return children[i];
    }

    /**
     * A group can be selected when any child can be, even though the group itself is created
     * non-focusable.
     */
    public boolean isSelectable() {
        for (int i = 0; i < children.length; i++)
            if (children[i].isSelectable())
                return true;
        return focusable;
    }

    /**
     * Scans from i forward (flag true) or backward (flag false) for the nearest selectable child,
     * counting i itself. A negative start is clamped to 0. Returns -1 when the scan runs off
     * either end.
     */
    private int findSelectable(int i, boolean flag) {
        if (i < 0)
            i = 0;
        if (flag) {
            while (i < children.length && !children[i].isSelectable())
                i++;
            if (i >= children.length)
                return -1;
        } else {
            while (i >= 0 && !children[i].isSelectable())
                i--;
            if (i < 0)
                return -1;
        }
        return i;
    }

    /**
     * Follows the selected child down the tree to the innermost selected widget. Without a valid
     * selection the group is its own target.
     */
    public Widget getTarget() {
        if (selectedIndex >= 0 && (children.length >= selectedIndex + 1))
            return children[selectedIndex].getTarget();
        else
            return this;
    }

    /**
     * A valid index goes through selectChild so that focus and ancestors update. Any other value,
     * such as -1, is stored as it is without changing focus.
     */
    public void setSelectedIndex(int i) {
        if (i >= 0 && i < children.length)
            selectChild(children[i]);
        else
            selectedIndex = i;
    }

    /**
     * Matches by identity. After updating its own selection it asks its parent to select this
     * group, so the whole chain of ancestors ends up pointing at the widget.
     */
    public final void selectChild(Widget uiitem) {
        for (int i = 0; i < children.length; i++) {
            if (children[i] == uiitem) {
                if (selectedIndex >= 0 && selectedIndex < children.length && selectedIndex != i)
                    children[selectedIndex].setFocused(false);
                selectedIndex = i;
                if (children[selectedIndex].isFocused() == false) {
                    children[selectedIndex].setFocused(true);
                }
            }
        }
        if (parent != null) parent.selectChild(this);
    }

    /**
     * Searches depth-first through nested containers, so a widget is found at any depth.
     */
    public final boolean containsChild(Widget uiitem) {
        for (int i = 0; i < children.length; i++) {
            Widget c = children[i];
            if (c == uiitem)
                return true;
            if (c instanceof ChildContainer) {
                if (((ChildContainer) c).containsChild(uiitem))
                    return true;
            }
        }
        return false;
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
        for (int i = 0; i < children.length; i++) children[i].setBackgroundColor(color);
    }

    public final void setForegroundColor(int color) {
        foregroundColor = color;
        for (int i = 0; i < children.length; i++) children[i].setForegroundColor(color);
    }

    public Group(int childCount) {
        children = new Widget[childCount];
        focusable = false;
        showBorder = true;
    }

    /**
     * The selected child gets the key first. If the child uses it, the group only refreshes its
     * focus state.
     */
    public boolean handleKey(int key) {
        if (selectedIndex >= 0 && selectedIndex < children.length && childActive) {
            if (children[selectedIndex].handleKey(key)) {
                applySelection();
                return true;
            }
        }
        int gameAction = Display.getCanvas().getGameAction(key);
        if (childActive) {
            // Stepping past either end returns false, which leaves the key to an enclosing
            // container. When no child is selectable, the step goes to the plain neighbour index.
            if (gameAction == prevKey) {
                if (selectedIndex > 0) {
                    int nextSelected = selectedIndex - 1;
                    if (isSelectable())
                        nextSelected = findSelectable(nextSelected, false);
                    if (nextSelected >= 0) {
                        selectedIndex = nextSelected;
                        applySelection();
                        return true;
                    }
                    return false;
                } else
                    return false;
            } else if (gameAction == nextKey) {
                if (selectedIndex < children.length - 1) {
                    int nextSelected = selectedIndex + 1;
                    if (isSelectable())
                        nextSelected = findSelectable(nextSelected, true);
                    if (nextSelected >= 0) {
                        selectedIndex = nextSelected;
                        applySelection();
                        return true;
                    }
                    return false;
                } else
                    return false;
            }
        }
        // Canvas.FIRE or key -7 enters the group. The key only counts as handled if the selection
        // actually moves or the selected child gains focus again.
        if (key == -7 || gameAction == Canvas.FIRE) {
            if (isSelectable()) {
                childActive = true;
                int prev = selectedIndex;
                selectedIndex = findSelectable(selectedIndex, true);
                if (selectedIndex >= 0 && (prev != selectedIndex || !children[selectedIndex].isFocused())) {
                    children[selectedIndex].setFocused(true);
                    applySelection();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paints along the layout axis. Fixed children (weightMode 0) take their own size, and
     * weighted ones (weightMode 1) share what is left. For example, with availableW 200, fixed
     * sizes totalling 50 and weights 1 and 2, the rest is 150 and availUnit is 15000/3 = 5000. The
     * weight-2 child then gets 5000*2/100 = 100 px. Children with any other mode are painted at
     * their raw size.
     */
    protected void paintContent(PaintContext g2, int availableW, int availableH) {
        int cellX = 0;
        int xOffset = g2.graphics.getTranslateX();
        int yOffset = g2.graphics.getTranslateY();
        if (dirty) {
            // A negative backgroundColor falls back to the theme colour, and -2 skips the fill so
            // the background below shows through.
            g2.setColor((backgroundColor >= 0) ? backgroundColor : Theme.colorBackground);
            if (backgroundColor != -2) g2.fillRect(0, 0, availableW, availableH);
        }
        int totalFixed = 0, totalWeighted = 0;
        int i = 0;
        while (i < children.length) {
            if (children[i].weightMode == 0) totalFixed += childSize(i);
            if (children[i].weightMode == 1) totalWeighted += childSize(i);
            i++;
        }
        // weighted children share the space left by fixed ones, scaled by 100
        int availUnit = 0;
        if (totalWeighted > 0) {
            int rest = measureChild(g2, availableW) - totalFixed;
            availUnit = (100 * rest) / totalWeighted;
        }
        int dim = 0;
        g2.translate(0, 0);
        // Every child except the last is painted only if dirty. The translation still advances
        // past clean children, so later cells keep their positions.
        for (i = 0; i < children.length - 1; i++) {
            dim = childSize(i);
            if (children[i].weightMode == 1)
                dim = (availUnit * dim) / 100;
            if (children[i].isDirty()) {
                paintChild(i, g2, availableW, availableH, dim);
            }
            cellX += dim;
            advance(g2, dim);
        }
        // The last child goes through paintChildAfter, which gets cellX, the space already used,
        // so the last child can fill what is left.
        if (children[i].isDirty()) {
            paintSplit(g2, g2.graphics.getTranslateX() - xOffset, g2.graphics.getTranslateY() - yOffset, availableW, availableH, cellX);
            paintChildAfter(i, g2, availableW, availableH, cellX);
        }
        // Restores the translation saved at entry, so the border is drawn relative to the group's
        // own origin.
        g2.translate(xOffset - g2.graphics.getTranslateX(), yOffset - g2.graphics.getTranslateY());
        if (focused && showBorder) {
            // A fixed colour drawn with a dotted stroke marks the focused group. The previous
            // stroke style is restored afterwards.
            g2.setColor(2241399);
            int stroke = g2.graphics.getStrokeStyle();
            g2.setStrokeStyle(Graphics.DOTTED);
            g2.drawRect(0, 0, availableW - 1, availableH - 1);
            g2.setStrokeStyle(stroke);
        }
    }

    protected abstract void advance(PaintContext g2, int childSize);

    protected abstract void paintChild(int childIndex, PaintContext g2, int availableW, int availableH, int dim);

    protected abstract void paintChildAfter(int childIndex, PaintContext g2, int availableW, int availableH, int totalSpace);

    protected abstract void paintSplit(PaintContext g2, int offsetX, int offsetY, int availableW, int availableH, int totalSpace);

    protected abstract int measureChild(PaintContext g2, int availableW);

    protected abstract int childSize(int childIndex);

}
