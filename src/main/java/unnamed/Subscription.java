package unnamed;

/**
 * A listener registered with a pattern; cancel() removes it.
 */
public final class Subscription {
    final XmlElement pattern;
    final Object listener;

    Subscription(XmlElement pattern, Object listener) {
        this.pattern = pattern;
        this.listener = listener;
    }

    public void cancel() {
        EventBus.remove(this);
    }
}
