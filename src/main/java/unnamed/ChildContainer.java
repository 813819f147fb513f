/*
 * Lets a widget tree select, search for and list the direct children of a container.
 */
package unnamed;

import java.util.Vector;

public interface ChildContainer {

    public abstract void selectChild(Widget uiitem);

    public abstract boolean containsChild(Widget uiitem);

    public abstract Vector getChildren();

}
