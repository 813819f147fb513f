package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The session with the room web service. It keeps the room stanzas the chat session hands it
 * instead of the server (RequestProcessor turns them into service calls on the timer), polls the
 * service for events and hands them to the chat session as if the server had sent them.
 */
public final class ChatConnection extends QueuedConnection implements Runnable {
    /**
     * The domain of room addresses: room@CHAT_DOMAIN/nick.
     */
    public static final String CHAT_DOMAIN = "conference.chat.facebook.com";
    /**
     * Separates the user and the room in a direct address: direct_user_room@CHAT_DOMAIN.
     */
    public static final char NAME_SEPARATOR = '_';
    /**
     * Time between two event polls, and before a reconnect after a failed poll, in ms.
     */
    static final long POLL_INTERVAL = 2000L;
    static final long RECONNECT_DELAY = 10000L;
    private static final int PORT = 8080;
    private final IqHandler iqHandler = new IqHandler(this);
    private boolean running = false;
    private boolean closed = false;
    private Thread thread;

    ChatConnection(XmppConnection xmppConnection) {
        super(xmppConnection);
    }

    /**
     * Starts polling for events; the pending stanzas are processed from now on.
     */
    public synchronized void start() {
        if (closed || thread != null) return;
        running = true;
        thread = new Thread(this);
        thread.start();
        scheduleStart();
    }

    public synchronized void close() {
        closed = true;
        running = false;
        thread = null;
    }

    /**
     * Keeps a room stanza until the next RequestProcessor pass, which is scheduled.
     */
    void send(Element stanza) {
        queue.addElement(stanza);
        scheduleStart();
    }

    /**
     * Schedules a RequestProcessor pass over the pending stanzas; it retries itself until the
     * session runs.
     */
    public void scheduleStart() {
        if (!closed) Device.timer.schedule(new RequestProcessor(this), 0L);
    }

    /**
     * Polls again after the polling failed.
     */
    public void reconnect() {
        start();
    }

    /**
     * Polls the service for this user's events until closed; a failed poll ends the polling and
     * a ReconnectTask starts it again later.
     */
    public void run() {
        String url = "http://203.0.113.10:" + PORT + "/events";
        while (thread == Thread.currentThread()) {
            try {
                Element[] events = IqHandler.parseEvents(new JsonObject(fetchText(this, url)));
                for (int i = 0; events != null && i < events.length; i++) {
                    dispatchStanza(this, events[i]);
                }
                Thread.sleep(POLL_INTERVAL);
            } catch (Exception e) {
                synchronized (this) {
                    if (thread == Thread.currentThread()) {
                        thread = null;
                        Device.timer.schedule(new ReconnectTask(this), RECONNECT_DELAY);
                    }
                }
            }
        }
    }

    static int getPort(ChatConnection session) {
        return PORT;
    }

    static boolean isRunning(ChatConnection session) {
        return session.running;
    }

    /**
     * The pending stanzas; RequestProcessor holds this lock for a whole pass.
     */
    static Vector getPending(ChatConnection session) {
        return session.queue;
    }

    static IqHandler getIqHandler(ChatConnection session) {
        return session.iqHandler;
    }

    /**
     * GETs url as this user (the session key goes in a cookie) and returns the body read as UTF-8.
     */
    static String fetchText(ChatConnection session, String url) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("Cookie", "key=" + AdSessionManager.getInstance().getSessionKey());
            in = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            for (int n = in.read(b); n >= 0; n = in.read(b)) body.write(b, 0, n);
            return new String(body.toByteArray(), "UTF-8");
        } finally {
            if (in != null) in.close();
            c.close();
        }
    }

    /**
     * Hands a stanza over from inside a RequestProcessor pass: later, on the timer, since the
     * pass holds the pending lock, which the UI thread may wait for while it holds the display
     * lock.
     */
    static void processStanza(ChatConnection session, Element stanza) {
        Device.timer.schedule(new SendTask(session.iqHandler, new Element[]{stanza}), 0L);
    }

    static void handleStanza(ChatConnection session, IqStanza stanza) {
        dispatchStanza(session, stanza);
    }

    /**
     * Hands a stanza to the chat session, under the display lock, as if the server had sent it. A
     * stanza that fails there is dropped, so the timer and the polling go on.
     */
    static void dispatchStanza(ChatConnection session, Element stanza) {
        if (stanza == null || session.closed) return;
        try {
            synchronized (Display.getLock()) {
                Bootstrap.instance().handle(stanza);
            }
        } catch (RuntimeException e) {
        }
    }
}
