/*
 * Stand-in (test double): a small XMPP server (RFC 6120/6121 shapes) for the local test runs. Not part of
 * the app. It serves the users and session keys of Accounts on 127.0.0.1:<port>, one thread per client
 * connection, one connection = one session. A test acts as a second user simply by opening a second
 * connection (or as a user's second resource: see bind). What it does: see XmppSession.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public final class XmppServer {
    static final String DOMAIN = Accounts.DOMAIN;

    final Accounts accounts;
    private final int port;
    private final AtomicInteger counter = new AtomicInteger();
    private final Set<XmppSession> connections = new LinkedHashSet<>();
    private final Map<String, XmppSession> bound = new LinkedHashMap<>();     // full jid -> bound session
    private final Map<String, List<Xml.Node>> offline = new HashMap<>();     // bare jid -> stored messages
    private volatile ServerSocket serverSocket;
    private volatile ServerSocket tlsSocket;

    public XmppServer(Accounts accounts, int port) {
        this.accounts = accounts;
        this.port = port;
    }

    /** Binds 127.0.0.1:port and accepts clients on a daemon thread; each client gets its own thread. */
    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        serverSocket = ss;
        log("xmpp", "listening on 127.0.0.1:" + ss.getLocalPort());
        Thread t = new Thread(() -> acceptLoop(ss), "xmpp-accept");
        t.setDaemon(true);
        t.start();
        startTls();
    }

    /**
     * Legacy TLS on port + 1 (the client's ssl:// connection), with the self-signed key in
     * DATA/tls.p12 (password "standin"); skipped when port is 0 or the key is missing.
     */
    private void startTls() throws IOException {
        java.io.File key = new java.io.File(accounts.dataDir(), "tls.p12");
        if (port == 0 || !key.exists()) return;
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(key)) {
                ks.load(in, "standin".toCharArray());
            }
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"));
            tlsSocket = ss;
            log("xmpp", "listening with TLS on 127.0.0.1:" + (port + 1));
            Thread t = new Thread(() -> acceptLoop(ss), "xmpp-accept-tls");
            t.setDaemon(true);
            t.start();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The port actually bound (useful with port 0). */
    public int port() {
        ServerSocket ss = serverSocket;
        return ss == null ? port : ss.getLocalPort();
    }

    public void stop() {
        for (ServerSocket ss : new ServerSocket[]{serverSocket, tlsSocket}) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
        serverSocket = null;
        tlsSocket = null;
        List<XmppSession> all;
        synchronized (this) {
            all = new ArrayList<>(connections);
        }
        for (XmppSession s : all) s.close();
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                XmppSession s = new XmppSession(this, socket, counter.incrementAndGet());
                synchronized (this) {
                    connections.add(s);
                }
                Thread t = new Thread(s, "xmpp-" + s.number);
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                break;   // closed by stop()
            } catch (IOException e) {
                log("xmpp", "accept failed: " + e);
            }
        }
    }

    // ---- session registry (all decisions on who is online are made under this lock) ----

    /**
     * Claims the session's full jid at resource binding. Conflict policy: while a session is bound under the
     * same full jid (user and resource), the NEW login is refused (the caller sends the stream error conflict
     * and closes); the session already connected stays. Sessions of a user at other resources are bound too.
     */
    synchronized boolean bind(XmppSession s) {
        XmppSession old = bound.get(s.fullJid);
        if (old != null && old != s) return false;
        bound.put(s.fullJid, s);
        return true;
    }

    /** Removes a closed session; returns true when it was available (so that it must broadcast unavailable). */
    synchronized boolean remove(XmppSession s) {
        connections.remove(s);
        if (s.fullJid != null && bound.get(s.fullJid) == s) bound.remove(s.fullJid);
        boolean wasAvailable = s.available;
        s.available = false;
        return wasAvailable;
    }

    /** The session bound under a full jid, or null. */
    synchronized XmppSession session(String fullJid) {
        return bound.get(fullJid);
    }

    /** The bound sessions of a user, in the order they were bound. */
    synchronized List<XmppSession> sessions(String userId) {
        List<XmppSession> out = new ArrayList<>();
        for (XmppSession s : bound.values()) if (s.user.equals(userId)) out.add(s);
        return out;
    }

    /**
     * Sets the session's availability and returns the available sessions of its contacts, at one moment:
     * of two users coming online at the same time, one always sees the other.
     */
    synchronized List<XmppSession> setAvailable(XmppSession s, boolean available) {
        s.available = available;
        return availableContacts(s.user);
    }

    synchronized List<XmppSession> availableContacts(String userId) {
        List<XmppSession> out = new ArrayList<>();
        for (Accounts.User u : accounts.rosterOf(userId)) {
            for (XmppSession c : sessions(u.id)) if (c.available) out.add(c);
        }
        return out;
    }

    /**
     * The session a message goes to: the one bound under exactly the full jid given, else the user's first
     * available session. Otherwise null, and the message is stored (when store is true) for the bare jid; the
     * check and the store happen under one lock, so nothing is stored for a user who is online.
     */
    synchronized XmppSession routeMessage(XmppSession.Jid to, Xml.Node message, boolean store) {
        XmppSession s = bound.get(to.full());
        if (s != null) return s;
        for (XmppSession c : sessions(to.local)) if (c.available) return c;
        if (store) store(to.bare(), message);
        return null;
    }

    // ---- offline messages ----

    synchronized void store(String bareJid, Xml.Node message) {
        Xml.Node m = message.copy();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.child("delay", "urn:xmpp:delay").attr("from", DOMAIN).attr("stamp", f.format(new Date()));
        offline.computeIfAbsent(bareJid, k -> new ArrayList<>()).add(m);
    }

    synchronized List<Xml.Node> takeOffline(String bareJid) {
        List<Xml.Node> l = offline.remove(bareJid);
        return l == null ? new ArrayList<>() : l;
    }

    static void log(String who, String line) {
        System.out.println("[" + who + "] " + line);
    }
}
