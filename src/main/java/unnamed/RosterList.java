/*
 * A collapsible roster list that, after each paint, switches Lifecycle rows near the painted range
 * on and rows further away off, which bounds how many rows keep avatars loaded. paintChild records
 * each painted child in visibleRows; paintContent clears that list before the superclass paint and
 * uses it afterwards. On pointer-motion devices, the painted rows plus up to three neighbours on
 * each side stay active, and all other active rows are deactivated. Otherwise only the rows one
 * and two steps outside the list's visible range are changed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;


public class RosterList extends CollapsibleList {

    /**
     * Cleared at the start of each paint, filled with painted children by paintChild, then
     * extended with the neighbours to keep; it serves as the keep set.
     */
    private Vector visibleRows = new Vector();


    protected final void paintContent(PaintContext pc, int width, int height) {
        visibleRows.removeAllElements();
        super.paintContent(pc, width, height);
        // When nothing was painted, activation is left as it is and onEnter is not called.
        if (visibleRows.size() == 0) {
            return;
        }
        RosterScreen.getInstance().onEnter();
        if (Display.getCurrent().hasPointerMotionEvents()) {
            Vector toKeep = new Vector(4);
            Widget[] rows = new Widget[this.visibleRows.size()];
            this.visibleRows.copyInto(rows);
            int firstVisible = Integer.MAX_VALUE;
            int lastVisible = Integer.MIN_VALUE;
            // firstVisible and lastVisible become the smallest and largest child index among the
            // painted rows. Painted widgets that are not direct children (index -1) are ignored.
            for (int i = 0; i < rows.length; i++) {
                Widget row = rows[i];
                int index = getChildren().indexOf(row);
                if (index >= 0) {
                    if (firstVisible > index) {
                        firstVisible = index;
                    }
                    if (lastVisible < index) {
                        lastVisible = index;
                    }
                }
            }
            // keep up to three rows above and below the painted range loaded
            int k = firstVisible - 1;
            // Example: painted indexes 5 to 9 check rows 4, 3 and 2 above and rows 10, 11 and 12
            // below; each must be a Lifecycle to be kept.
            lastVisible += 1;
            Widget above3;
            if (k > 0 && k < getChildren().size() - 1) {
                above3 = (Widget)getChildren().elementAt(k);
                if (above3 instanceof Lifecycle)
                    toKeep.addElement(above3);
            }
            k--;
            if (k > 0 && k < getChildren().size() - 1) {
                above3 = (Widget)getChildren().elementAt(k);
                if (above3 instanceof Lifecycle)
                    toKeep.addElement(above3);
            }
            k--;
            if (k > 0 && k < getChildren().size() - 1) {
                above3 = (Widget)getChildren().elementAt(k);
                if (above3 instanceof Lifecycle)
                    toKeep.addElement(above3);
            }
            if (lastVisible > 0 && lastVisible < getChildren().size()) {
                Widget below1 = (Widget)getChildren().elementAt(lastVisible);
                if (below1 instanceof Lifecycle)
                    toKeep.addElement(below1);
            }
            lastVisible++;
            if (lastVisible > 0 && lastVisible < getChildren().size()) {
                Widget below2;
                below2 = (Widget)getChildren().elementAt(lastVisible);
                if (below2 instanceof Lifecycle)
                    toKeep.addElement(below2);
            }
            lastVisible++;
            if (lastVisible > 0 && lastVisible < getChildren().size()) {
                Widget below3;
                below3 = (Widget)getChildren().elementAt(lastVisible);
                if (below3 instanceof Lifecycle)
                    toKeep.addElement(below3);
            }
            // Kept neighbours join the keep set and are activated.
            Enumeration kept = toKeep.elements();
            while (kept.hasMoreElements()) {
                Lifecycle lc = (Lifecycle)kept.nextElement();
                this.visibleRows.addElement(lc);
                lc.activate();
            }
            // Every other active Lifecycle child is deactivated; ContactItem.deactivate still
            // returns early while memory is plentiful.
            Enumeration children = getChildren().elements();
            while (children.hasMoreElements()) {
                Widget child = (Widget)children.nextElement();
                if (!(child instanceof Lifecycle)
                    || !((Lifecycle)child).isActive()
                    || visibleRows.contains(child))
                    continue;
                else
                    ((Lifecycle)child).deactivate();
            }
            return;
        }
        // Non-pointer devices use the list's own visible range: rows one step outside are
        // activated, and rows two steps outside are deactivated. With visible rows 5 to 9, rows 4
        // and 10 activate and rows 3 and 11 deactivate; rows further out are not touched here.
        int[] outer = new int[] {this.firstVisible - 2, this.visibleEnd + 2};
        int[] inner = new int[] {this.firstVisible - 1, this.visibleEnd + 1};
        for (int m = 0; m < inner.length; m++) {
            Lifecycle above;
            int row = inner[m];
            if (row >= 0 && row < getChildren().size() && (getChildren().elementAt(row)) instanceof Lifecycle && !(above = (Lifecycle)(getChildren().elementAt(row))).isActive()) {
                above.activate();
            }
        }
        for (int m = 0; m < outer.length; m++) {
            Lifecycle below;
            int row = outer[m];
            if (row < 0 || row >= getChildren().size() || !((getChildren().elementAt(row)) instanceof Lifecycle) || !(below = (Lifecycle)(getChildren().elementAt(row))).isActive()) {
                continue;
            }
            below.deactivate();
        }
    }

    
    /**
     * Records every painted child for the activation pass that follows in paintContent.
     */
    protected final void paintChild(PaintContext pc, int childIndex, Widget child, int tx, int ty) {
        super.paintChild(pc, childIndex, child, tx, ty);
        visibleRows.addElement(child);
    }


}
