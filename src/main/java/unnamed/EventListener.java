package unnamed;

/**
 * Receives the events of EventBus.
 */
public interface EventListener {
    void onEvent(String type, Object data);
}
