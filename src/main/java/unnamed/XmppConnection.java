/*
 * Runs one client session to the chat server on a thread of its own. run opens the socket and
 * starts the writer thread, then opens the XML stream and switches to zlib compression when the
 * server offers it. It logs in with SASL PLAIN using the session key, binds a resource, starts the
 * session, and hands each stanza to the session until the stream fails. fail reports the first
 * failure once to session.failed and ends the connection. send queues a stanza's bytes, and fire
 * passes stanzas to the subscribed listeners.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * The connection to the chat server: the XML stream over a socket, stream compression, the login
 * with the session key, and the stanzas in both directions.
 */
public final class XmppConnection extends QueuedConnection implements Runnable {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private final Vector listeners = new Vector();
    private final Vector onceListeners = new Vector();
    private final Bootstrap session;
    private final String host;
    private final int port;
    private final boolean tls;
    private StreamConnection socket;
    private PullParser parser;
    /**
     * Set by end, so a failure caused by a deliberate close, or any failure after the first, is
     * not reported.
     */
    private boolean closed = false;

    XmppConnection(Bootstrap session, String host, int port, boolean tls) {
        super(null);
        this.session = session;
        this.host = host;
        this.port = port;
        this.tls = tls;
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Closes the connection for good: its failure is no longer reported.
     */
    void end() {
        closed = true;
        close();
    }

    public void close() {
        // Wakes any thread waiting on the queue monitor so it can see the connection is suspended.
        suspended = true;
        synchronized (queue) {
            queue.notify();
        }
        try {
            if (socket != null) socket.close();
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (Exception e) {
        }
    }

    /**
     * Hands the stanzas matching pattern to listener until cancelled; with once, only the first.
     */
    public Subscription subscribe(ElementPattern pattern, ResultListener listener, boolean once) {
        return new Subscription(pattern, listener, once ? onceListeners : listeners);
    }

    void send(Element stanza) {
        queueBytes(stanza.toBytes());
    }

    /**
     * Hands a stanza to the listeners whose pattern matches it.
     */
    void fire(Element stanza) {
        // The subscribers are copied first, once-listeners before the rest, so a handler that
        // subscribes or cancels does not disturb this loop; a once-listener is cancelled before
        // its handler runs.
        Subscription[] all = new Subscription[onceListeners.size() + listeners.size()];
        onceListeners.copyInto(all);
        for (int i = 0, n = onceListeners.size(); i < listeners.size(); i++) all[n + i] = (Subscription) listeners.elementAt(i);
        for (int i = 0; i < all.length; i++) {
            if (all[i].pattern.matches(stanza)) {
                if (onceListeners.contains(all[i])) all[i].cancel();
                ((ResultListener) all[i].listener).handleStanza(stanza);
            }
        }
    }

    /**
     * Opens the socket and logs in, then reads the stanzas until the stream ends.
     */
    public void run() {
        try {
            // With tls the port is one higher: a port of 5222 opens ssl on 5223.
            socket = (StreamConnection) Connector.open((tls ? "ssl://" : "socket://") + host + ":" + (tls ? port + 1 : port));
            setStreams(socket.openInputStream(), socket.openOutputStream());
        } catch (Exception e) {
            fail(EventBus.eventFailed, e.toString());
            return;
        }
        writer = new WriterThread(this, this);
        writer.start();
        if (tls) EventBus.dispatch(EventBus.eventTls, null);
        try {
            Element features = openStream();
            EventBus.dispatch(EventBus.eventRegistered, null);
            if (features.findChild(new String[]{null, null}, new String[]{"compression", "method"}) != null) {
                Element compress = new Element("http://jabber.org/protocol/compress", "compress");
                compress.addChild(null, "method", "zlib");
                send(compress);
                // A compressed stream starts afresh, so after the switch the stream header is sent
                // again and new features are read.
                if ("compressed".equals(next().tag)) {
                    upgradeStreams();
                    openStream();
                }
            }
            Element auth = new Element(SASL, "auth");
            auth.setAttribute("mechanism", "PLAIN");
            // The PLAIN message is an empty authorization id, then NUL, the user, NUL and the
            // session key as the password.
            auth.setText(new String(Base64.encode(Device.toBytes("\0" + Config.getInstance().get(Config.USER_KEY) + "\0"
                    + AdSessionManager.getInstance().getSessionKey()))));
            send(auth);
            Element result = next();
            if (!"success".equals(result.tag)) {
                // The error text is the first child's tag, such as "not-authorized", or "failure"
                // when there is none.
                fail(result.getChild(null, "not-authorized") != null ? EventBus.eventNotAuthorized : EventBus.eventAuthFailed,
                        result.children.size() > 0 ? ((Element) result.children.elementAt(0)).tag : "failure");
                return;
            }
            EventBus.dispatch(EventBus.eventAuthenticated, null);
            // A successful login restarts the stream, as SASL requires.
            openStream();
            IqStanza bind = new IqStanza(null, "set");
            bind.addChild("urn:ietf:params:xml:ns:xmpp-bind", "bind").addChild(null, "resource", "phone");
            send(bind);
            // The server's reply carries the full address assigned to resource "phone", which goes
            // to the session.
            session.bound(next().findChild(new String[]{null, null}, new String[]{"bind", "jid"}).getText());
            IqStanza start = new IqStanza(null, "set");
            start.addChild("urn:ietf:params:xml:ns:xmpp-session", "session");
            send(start);
            next();
            EventBus.dispatch(EventBus.eventSession, null);
            session.started();
            while (true) {
                Element stanza = next();
                // Stanzas are handled under the display lock, the same one
                // RosterScreen.updateContact takes, so roster changes from this thread and the
                // screen code do not interleave.
                synchronized (Display.getLock()) {
                    session.handle(stanza);
                }
            }
        } catch (StreamError e) {
            fail(EventBus.eventStreamError, e.getMessage());
        } catch (Exception e) {
            // Any other failure, including the end of the stream, is reported as a lost
            // connection.
            fail(EventBus.eventConnectionLost, e.toString());
        }
    }

    private void fail(String event, String error) {
        if (closed) return;
        end();
        session.failed(this, event, error);
    }

    /**
     * Sends the stream header and reads the server's, up to its features.
     */
    private Element openStream() throws Exception {
        queueBytes(Device.toBytes("<?xml version='1.0'?><stream:stream to='" + host
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"));
        // Each stream header begins a new XML document, so a new parser reads it; the loop skips
        // to the server's stream start tag, and next then reads its features.
        parser = new PullParser();
        parser.setInput(getReader());
        while (parser.next() != XmlPullParser.START_TAG) ;
        return next();
    }

    /**
     * The next stanza; a stream error or the stream's end throws.
     */
    private Element next() throws Exception {
        Element e = ElementPattern.readRoot(parser);
        if (e == null) throw new IOException("end of stream");
        // Only an error in the streams namespace throws here; stanza-level errors are returned
        // like any stanza.
        if ("error".equals(e.tag) && "http://etherx.jabber.org/streams".equals(e.namespace)) {
            throw new StreamError(e.children.size() > 0 ? ((Element) e.children.elementAt(0)).tag : "error");
        }
        return e;
    }

    /**
     * A stream error from the server; the message is its condition, such as "conflict".
     */
    private static final class StreamError extends Exception {
        StreamError(String condition) {
            super(condition);
        }
    }
}
