/*
 * Hands named events to listeners: dispatch wraps the name in an element with that tag and no
 * attributes or children, then calls each subscriber whose ElementPattern matches it. A second
 * list holds anonymous subscriptions, which dispatch never reads; deliverTo uses them to pass a
 * ContactPicker to a waiting ContactListScreen.
 */
package unnamed;

import java.util.Vector;

/**
 * Hands named events to the listeners whose pattern matches the event name ("_*" matches all).
 */
public final class EventBus {
    public static final String eventRegistered = "_registered";
    public static final String eventConnected = "_connected";
    public static final String eventFailed = "_failed";
    public static final String eventStreamError = "_stream_error";
    public static final String eventNotAuthorized = "_not_authorized";
    public static final String eventConnectionLost = "_connection_lost";
    public static final String eventAuthFailed = "_auth_failed";
    public static final String eventTls = "_tls";
    public static final String eventSession = "_session";
    public static final String eventAuthenticated = "_authenticated";
    public static final String ROOM_CREATE_FAILED = "_room_create_failed";
    public static final String ROOM_JOINED = "_room_joined";
    private static Vector subscriptions = new Vector();
    private static Vector anonymous = new Vector();

    private EventBus() {
    }

    public static Subscription subscribe(ElementPattern pattern, EventListener listener) {
        return new Subscription(pattern, listener, subscriptions);
    }

    /**
     * A subscription that no event matches; deliverTo hands it one ContactPicker.
     */
    public static Subscription subscribeAnonymous(ContactListScreen screen) {
        // The null pattern is never matched, since dispatch reads only the other list.
        return new Subscription(null, screen, anonymous);
    }

    /**
     * Hands the picker to the subscribed screen, once: the subscription is cancelled.
     */
    public static void deliverTo(Subscription s, ContactPicker picker) {
        if (anonymous.contains(s)) {
            s.cancel();
            ((ContactListScreen) s.listener).handOver(picker);
        }
    }

    /**
     * Only pattern subscriptions are cleared; anonymous ones stay.
     */
    public static void clearAll() {
        subscriptions.removeAllElements();
    }

    public static void dispatch(String type, Object data) {
        // E.g. "_connected" gives <_connected/>: a pattern with tag "_connected" or "_*" and no
        // attribute or child requirement matches; any required attribute or child makes it fail.
        Element event = new Element(null, type);
        // Delivering from a copy lets a listener subscribe or cancel while the loop runs.
        Subscription[] list = new Subscription[subscriptions.size()];
        subscriptions.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].pattern.matches(event)) ((EventListener) list[i].listener).onEvent(type, data);
        }
    }
}
