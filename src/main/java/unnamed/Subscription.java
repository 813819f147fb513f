/*
 * Ties a pattern and a listener to the list it joins when constructed; cancel takes it out of that
 * list again.
 */
package unnamed;

import java.util.Vector;

/**
 * A listener registered with a pattern; cancel() removes it.
 */
public final class Subscription {
    final ElementPattern pattern;
    final Object listener;
    private final Vector list;

    Subscription(ElementPattern pattern, Object listener, Vector list) {
        this.pattern = pattern;
        this.listener = listener;
        this.list = list;
        list.addElement(this);
    }

    public void cancel() {
        list.removeElement(this);
    }
}
