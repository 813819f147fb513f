/*
 * Lays out a Group's children side by side from left to right, and moves between them with the
 * LEFT and RIGHT game actions. Group.paintContent calls these hooks. advance shifts the
 * translation along x. measureChild passes the full available width through as the main-axis
 * length. Every child except the last is painted at its computed width, and the last child gets
 * whatever width is left. The preferred size is the height of the tallest child.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class FlowContainer extends Group {

    /**
     * Replaces the default previous/next actions so that Group.handleKey steps through children
     * with the horizontal keys.
     */
    public FlowContainer(int i) {
        super(i);
        prevKey = Canvas.LEFT;
        nextKey = Canvas.RIGHT;
    }

    /**
     * Fills slot i. Any child already there is replaced. j is the child's size, and k is its
     * weight mode (0 fixed, 1 weighted, as Group.paintContent reads them). The child inherits this
     * group's container and parent link and is marked dirty so that it paints on the next pass.
     */
    public final void addChild(Widget uiitem, int i, int j, int k) {
        children[i] = uiitem;
        uiitem.size = j;
        uiitem.weightMode = k;
        uiitem.setContainer(container);
        uiitem.setParent(this);
        uiitem.setDirty(true);
    }

    protected final int measureChild(PaintContext mgraph, int i) {
        return i;
    }

    protected final void advance(PaintContext g2, int amount) {
        g2.translate(amount, 0);
    }

    protected final void paintChild(int index, PaintContext g2, int availableW, int availableH, int dim) {
        // dim becomes the child's width and the group's full height is passed on, so each cell in
        // the row is as tall as the group.
        children[index].paint(g2, dim, availableH);
    }

    protected final void paintChildAfter(int index, PaintContext g2, int availableW, int availableH, int totalSpace) {
        // The last child fills the rest of the row. For example, with availableW 240 and 180 px
        // used by earlier children, it is painted 60 px wide.
        paintChild(index, g2, availableW, availableH, availableW - totalSpace);
    }

    protected final void paintSplit(PaintContext g2, int offsetX, int offsetY, int availableW, int availableH, int totalSpace) {
    }

    protected final int childSize(int i) {
        return children[i].size;
    }

    /**
     * Takes the largest preferred size over all children, since in a horizontal row the tallest
     * child sets the row's height.
     */
    public int getPreferredSize(PaintContext mgraph) {
        measuredSize = 0;
        for (int i = 0; i < children.length; i++) {
            int size = children[i].getPreferredSize(mgraph);
            if (size > measuredSize)
                measuredSize = size;
        }
        return measuredSize;
    }

    final void activateCurrent() {
        super.activateCurrent();
    }

}
