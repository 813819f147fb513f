/*
 * Tests XMPP login and how failed connections are reported through EventBus events. Methods run in
 * name order (NAME_ASCENDING), and each one logs in or starts the app itself. failure() sets a
 * given session key and subscribes a recorder to the bus. It then starts a second XmppConnection,
 * waits until the last recorded event is one of the failure types, and returns that event as "type
 * data". Its finally block cancels the subscription and puts the saved key back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * Each test method gets a new instance, so the list starts empty in every test; e_ counts on
     * this to expect exactly one event.
     */
    private final Vector events = new Vector();

    @Test
    public void a_loginThroughTheLoginScreenReachesTheRoster() throws Exception {
        App.login();
        Bootstrap session = Bootstrap.instance();
        assertEquals("alice@chat.facebook.com", session.jid);
        App.waitFor(() -> session.getRoster().getContact("bob@chat.facebook.com") != null, 5000);
        assertEquals("Bob Baker", session.getRoster().getContact("bob@chat.facebook.com").getName());
    }

    /** Starts a second connection with the given key and returns the first failure event. */
    private String failure(String host, String key) throws Exception {
        return failure(host, key, false);
    }

    private String failure(String host, String key, boolean tls) throws Exception {
        String saved = SessionStore.getInstance().sessionKey;
        SessionStore.getInstance().sessionKey = key;
        Subscription s = EventBus.subscribe(new ElementPattern("_*", null, null), (type, data) -> events.addElement(type + " " + data));
        try {
            new XmppConnection(Bootstrap.instance(), host, Config.PORT, tls).start();
            // The leading space puts each name at index 1 or later, so indexOf > 0 means a match.
            // Example: a type equal to eventFailed gives index 1, while an empty type gives 0 and
            // is not treated as a failure.
            String failures = " " + EventBus.eventFailed + EventBus.eventStreamError + EventBus.eventNotAuthorized + EventBus.eventConnectionLost + EventBus.eventAuthFailed;
            App.waitFor(() -> events.size() > 0 && failures.indexOf(((String) events.lastElement()).split(" ")[0]) > 0, 5000);
            return (String) events.lastElement();
        } finally {
            s.cancel();
            // The finally block puts the key back even when the wait times out, so later tests
            // still log in with the real key.
            SessionStore.getInstance().sessionKey = saved;
        }
    }

    @Test
    public void b_aRefusedKeyIsNotAuthorized() throws Exception {
        App.start();
        assertEquals(EventBus.eventNotAuthorized + " not-authorized", failure(Config.SERVER_HOST, "nosuchkey012345"));
    }

    @Test
    public void c_aSecondLoginOfTheSameUserIsAConflict() throws Exception {
        App.login();
        assertEquals(EventBus.eventStreamError + " conflict", failure(Config.SERVER_HOST, App.ALICE));
    }

    @Test
    public void c_noServerIsARefusedConnection() throws Exception {
        App.start();
        assertTrue(failure("127.0.0.2", App.ALICE).startsWith(EventBus.eventFailed));
    }

    @Test
    public void d_tlsWhenAskedGoesOverTheSecurePort() throws Exception {
        App.login();
        assertEquals(EventBus.eventStreamError + " conflict", failure(Config.SERVER_HOST, App.ALICE, true));
        // The earliest recorded event is the TLS one, with null data, and it comes before the
        // conflict stream error.
        assertEquals(EventBus.eventTls + " null", events.firstElement());
    }

    @Test
    public void e_aCancelledSubscriptionHearsNothing() {
        // Only ROOM_JOINED matches, so ROOM_CREATE_FAILED is ignored and the dispatch after
        // cancel() is not heard. That leaves 1 event.
        Subscription s = EventBus.subscribe(new ElementPattern(EventBus.ROOM_JOINED, null, null), (type, data) -> events.addElement(type));
        EventBus.dispatch(EventBus.ROOM_JOINED, null);
        EventBus.dispatch(EventBus.ROOM_CREATE_FAILED, null);
        s.cancel();
        EventBus.dispatch(EventBus.ROOM_JOINED, null);
        assertEquals(1, events.size());
    }
}
