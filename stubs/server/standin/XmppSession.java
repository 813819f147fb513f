/*
 * Stand-in (test double): one client connection of the local XMPP stand-in (XmppServer). Not part of the app.
 *
 * Protocol choices (RFC 6120/6121 shapes, no TLS):
 * - Features before login: SASL PLAIN and zlib compression (XEP-0138); after login: bind and session (and
 *   compression while not yet on). starttls is answered with <failure xmlns="urn:ietf:params:xml:ns:xmpp-tls"/>
 *   and the stream is closed (RFC 6120 5.4.2.2), since no TLS is offered.
 * - SASL PLAIN: base64(authzid \0 user \0 KEY); user is ignored, KEY is a session key (Accounts.userForKey).
 *   An empty initial response gets an empty <challenge/>, answered with <response/>. Any failure
 *   (not-authorized, incorrect-encoding, malformed-request) is sent and the stream is closed; an unknown
 *   mechanism gets invalid-mechanism and the client may try again.
 * - Compression: zlib both ways, one SYNC_FLUSH per stanza, allowed once, before or after login.
 * - A second login at a full jid (user and resource) that is already bound: the NEW connection gets the
 *   stream error <conflict xmlns="urn:ietf:params:xml:ns:xmpp-streams"/> at resource binding and is closed;
 *   the old session stays (the client shows its "conflict" alert). At another resource it is bound as well.
 * - Stanzas before login get the stream error not-authorized; before binding only the bind iq is allowed.
 * - Presence: see presence(); messages: see message(); iq: see iq().
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class XmppSession implements Runnable {
    static final String NS_STREAMS = "urn:ietf:params:xml:ns:xmpp-streams";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_COMPRESS_FEATURE = "http://jabber.org/features/compress";
    static final String NS_COMPRESS = "http://jabber.org/protocol/compress";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_ROSTER = "jabber:iq:roster";
    static final String NS_VCARD = "vcard-temp";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String NS_PING = "urn:xmpp:ping";
    static final String NS_PRIVATE = "jabber:iq:private";
    private static final String DOMAIN = XmppServer.DOMAIN;
    private static final SecureRandom RANDOM = new SecureRandom();

    final int number;
    private final XmppServer server;
    private final Socket socket;

    /** Set by the own thread; read by others only after binding. */
    volatile String user;
    volatile String fullJid;
    /** Written under the server lock. */
    volatile boolean available;
    volatile Xml.Node lastPresence;

    private InputStream rawIn;
    private OutputStream rawOut;
    private InputStream in;
    private OutputStream out;
    private Xml.Reader reader;
    private Inflater inflater;
    private Deflater deflater;
    private boolean compressed;
    private boolean awaitingResponse;

    // guarded by this: the output side
    private boolean restarting = true;
    private boolean closed;
    private final List<Xml.Node> queue = new ArrayList<>();

    XmppSession(XmppServer server, Socket socket, int number) {
        this.server = server;
        this.socket = socket;
        this.number = number;
    }

    @Override
    public void run() {
        log("connected from " + socket.getRemoteSocketAddress());
        try {
            socket.setTcpNoDelay(true);
            rawIn = new BufferedInputStream(socket.getInputStream());
            rawOut = new BufferedOutputStream(socket.getOutputStream());
            in = rawIn;
            out = rawOut;
            if (openStream()) loop();
        } catch (Xml.ParseException e) {
            log("not well-formed: " + e.getMessage());
            streamError("not-well-formed");
        } catch (EOFException e) {
            log("connection ended: " + e.getMessage());
        } catch (IOException e) {
            if (!isClosed()) log("connection ended: " + e);
        } catch (RuntimeException e) {
            log("internal error: " + e);
            e.printStackTrace(System.out);
            streamError("internal-server-error");
        } finally {
            end();
        }
    }

    private void loop() throws IOException {
        while (true) {
            Xml.Node n = reader.next();
            if (n == null) {
                log("connection closed by the client");
                return;
            }
            if (n == Xml.Reader.END) {
                log("<- </stream:stream>");
                synchronized (this) {
                    write("</stream:stream>");
                }
                return;
            }
            log("<- " + n.toXml());
            if (!handle(n)) return;
        }
    }

    /** Reads a (new) stream header and answers it with our header and the features. */
    private boolean openStream() throws IOException {
        reader = new Xml.Reader(in);
        Xml.Node h = reader.next();
        if (h == null) {
            log("connection closed by the client");
            return false;
        }
        log("<- " + h.toXml().replace("/>", ">"));
        String header = "<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\""
                + " from=\"" + DOMAIN + "\" id=\"" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + "\" version=\"1.0\">";
        String to = h.attr("to");
        String ns = h.attr("xmlns");
        String error = null;
        if (ns != null && !ns.equals("jabber:client")) error = "invalid-namespace";
        else if (!"http://etherx.jabber.org/streams".equals(h.attr("xmlns:stream"))) error = "invalid-namespace";
        else if (to != null && !to.equals(DOMAIN)) error = "host-unknown";
        synchronized (this) {
            write(header);
            if (error != null) {
                log("stream error " + error);
                writeStreamError(error);
                return false;
            }
            StringBuilder f = new StringBuilder("<stream:features>");
            if (user == null) f.append("<mechanisms xmlns=\"").append(NS_SASL).append("\"><mechanism>PLAIN</mechanism></mechanisms>");
            if (!compressed) f.append("<compression xmlns=\"").append(NS_COMPRESS_FEATURE).append("\"><method>zlib</method></compression>");
            if (user != null && fullJid == null) {
                f.append("<bind xmlns=\"").append(NS_BIND).append("\"/><session xmlns=\"").append(NS_SESSION).append("\"/>");
            }
            write(f.append("</stream:features>").toString());
            restarting = false;
            for (Xml.Node q : queue) write(q.toXml());   // stanzas routed here during a restart
            queue.clear();
        }
        return true;
    }

    /** Handles one top-level element; false ends the session. */
    private boolean handle(Xml.Node n) throws IOException {
        String name = n.localName();
        String ns = n.attr("xmlns");
        if (NS_SASL.equals(ns)) {
            if (user != null) return streamError("policy-violation");
            if (name.equals("auth")) return auth(n);
            if (name.equals("response") && awaitingResponse) return plain(n.text().trim());
            if (name.equals("abort")) {
                awaitingResponse = false;
                sendNow("<failure xmlns=\"" + NS_SASL + "\"><aborted/></failure>");
                return true;
            }
            return streamError("unsupported-stanza-type");
        }
        if (NS_COMPRESS.equals(ns) && name.equals("compress")) return compress(n);
        if (NS_TLS.equals(ns) && name.equals("starttls")) {
            synchronized (this) {
                write("<failure xmlns=\"" + NS_TLS + "\"/>");
                write("</stream:stream>");
            }
            return false;
        }
        if (ns != null && !ns.equals("jabber:client")) return streamError("invalid-namespace");
        if (!name.equals("iq") && !name.equals("message") && !name.equals("presence")) return streamError("unsupported-stanza-type");
        if (user == null) return streamError("not-authorized");
        if (fullJid == null) {
            Xml.Node p = n.firstChild();
            boolean isBind = name.equals("iq") && p != null && NS_BIND.equals(p.attr("xmlns"));
            if (!isBind) return streamError("not-authorized");
        }
        if (name.equals("iq")) return iq(n);
        if (name.equals("message")) message(n); else presence(n);
        return true;
    }

    // ---- SASL PLAIN ----

    private boolean auth(Xml.Node n) throws IOException {
        if (!"PLAIN".equals(n.attr("mechanism"))) {
            sendNow("<failure xmlns=\"" + NS_SASL + "\"><invalid-mechanism/></failure>");
            return true;
        }
        String data = n.text().trim();
        if (data.isEmpty()) {
            awaitingResponse = true;
            sendNow("<challenge xmlns=\"" + NS_SASL + "\"/>");
            return true;
        }
        return plain(data);
    }

    private boolean plain(String data) throws IOException {
        awaitingResponse = false;
        if (data.equals("=")) data = "";
        String[] parts;
        try {
            parts = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8).split("\0", -1);
        } catch (IllegalArgumentException e) {
            return saslFailure("incorrect-encoding");
        }
        if (parts.length != 3) return saslFailure("malformed-request");
        String id = server.accounts.userForKey(parts[2]);
        if (id == null) {
            log("unknown session key");
            return saslFailure("not-authorized");
        }
        synchronized (this) {
            user = id;
            write("<success xmlns=\"" + NS_SASL + "\"/>");
            restarting = true;
        }
        return openStream();
    }

    private boolean saslFailure(String condition) {
        synchronized (this) {
            try {
                write("<failure xmlns=\"" + NS_SASL + "\"><" + condition + "/></failure>");
                write("</stream:stream>");
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        return false;
    }

    // ---- compression (XEP-0138) ----

    private boolean compress(Xml.Node n) throws IOException {
        Xml.Node method = n.find("method", null);
        if (compressed) {
            sendNow("<failure xmlns=\"" + NS_COMPRESS + "\"><setup-failed/></failure>");
            return true;
        }
        if (method == null || !method.text().trim().equals("zlib")) {
            sendNow("<failure xmlns=\"" + NS_COMPRESS + "\"><unsupported-method/></failure>");
            return true;
        }
        synchronized (this) {
            write("<compressed xmlns=\"" + NS_COMPRESS + "\"/>");
            deflater = new Deflater();
            out = new DeflaterOutputStream(rawOut, deflater, 4096, true);   // flush() = SYNC_FLUSH
            inflater = new Inflater();
            in = new BufferedInputStream(new InflaterInputStream(rawIn, inflater, 4096));
            compressed = true;
            restarting = true;
        }
        return openStream();
    }

    // ---- iq ----

    /**
     * iq to another user's full jid is routed to that session (service-unavailable when not connected).
     * Everything else is answered by the server (for a bare jid on behalf of that account): bind, session,
     * roster (get: items; set: accepted, no change), vcard-temp (get: FN and PHOTO from Accounts; set:
     * accepted), disco#items (empty), disco#info (identity and features), ping, private storage (empty).
     * Unknown namespaces: error cancel/service-unavailable. result/error addressed to the server are dropped.
     */
    private boolean iq(Xml.Node iq) throws IOException {
        String type = iq.attr("type");
        Jid to = Jid.parse(iq.attr("to"));
        boolean request = "get".equals(type) || "set".equals(type);
        if (iq.attr("to") != null && to == null) {
            if (request) send(error(iq, "modify", "jid-malformed"));
            return true;
        }
        if (to != null && to.isUser() && to.resource != null) {
            XmppSession s = server.session(to.full());
            if (s != null) {
                s.send(iq.copy().attr("from", fullJid));
            } else if (request) {
                send(error(iq, "cancel", "service-unavailable"));
            }
            return true;
        }
        if (!request) {
            if (!"result".equals(type) && !"error".equals(type)) send(error(iq, "modify", "bad-request"));
            return true;
        }
        Xml.Node payload = iq.firstChild();
        if (payload == null) {
            send(error(iq, "modify", "bad-request"));
            return true;
        }
        String ns = payload.attr("xmlns");
        if (ns == null) ns = "";
        String target = to != null && to.isUser() ? to.local : null;   // a user's bare jid, or null for the server
        if (target != null && !target.equals(user) && server.accounts.user(target) == null) {
            send(error(iq, "cancel", "service-unavailable"));
            return true;
        }
        switch (ns) {
            case NS_BIND:
                return bind(iq, payload);
            case NS_SESSION:
            case NS_PING:
                send(result(iq));
                return true;
            case NS_ROSTER:
                if ("get".equals(type)) send(roster(iq)); else send(result(iq));
                return true;
            case NS_VCARD:
                if ("get".equals(type)) send(vcard(iq, target == null ? user : target)); else send(result(iq));
                return true;
            case NS_DISCO_ITEMS: {
                Xml.Node r = result(iq);
                r.child("query", NS_DISCO_ITEMS).attr("node", payload.attr("node"));
                send(r);
                return true;
            }
            case NS_DISCO_INFO: {
                Xml.Node r = result(iq);
                Xml.Node q = r.child("query", NS_DISCO_INFO).attr("node", payload.attr("node"));
                if (target == null) {
                    q.add(new Xml.Node("identity").attr("category", "server").attr("type", "im").attr("name", "stand-in"));
                    for (String f : new String[] {NS_DISCO_INFO, NS_DISCO_ITEMS, NS_ROSTER, NS_VCARD, NS_PING, NS_PRIVATE}) {
                        q.add(new Xml.Node("feature").attr("var", f));
                    }
                } else {
                    q.add(new Xml.Node("identity").attr("category", "account").attr("type", "registered"));
                    q.add(new Xml.Node("feature").attr("var", NS_DISCO_INFO));
                }
                send(r);
                return true;
            }
            case NS_PRIVATE: {
                Xml.Node r = result(iq);
                if ("get".equals(type)) r.add(payload.copy());   // nothing stored: the asked element, empty
                send(r);
                return true;
            }
            default:
                send(error(iq, "cancel", "service-unavailable"));
                return true;
        }
    }

    private boolean bind(Xml.Node iq, Xml.Node payload) throws IOException {
        if (!"set".equals(iq.attr("type"))) {
            send(error(iq, "modify", "bad-request"));
            return true;
        }
        if (fullJid != null) {
            send(error(iq, "cancel", "not-allowed"));
            return true;
        }
        Xml.Node r = payload.find("resource", null);
        String resource = r == null ? "" : r.text().trim();
        if (resource.isEmpty() || resource.indexOf('/') >= 0) resource = "standin" + number;
        fullJid = user + "@" + DOMAIN + "/" + resource;
        if (!server.bind(this)) {
            log("conflict: " + fullJid + " already has a session; refusing the new login");
            fullJid = null;
            return streamError("conflict");
        }
        Xml.Node res = result(iq);
        res.child("bind", NS_BIND).add(new Xml.Node("jid").text(fullJid));
        send(res);
        return true;
    }

    private Xml.Node roster(Xml.Node iq) {
        Xml.Node r = result(iq);
        Xml.Node q = r.child("query", NS_ROSTER);
        for (Accounts.User u : server.accounts.rosterOf(user)) {
            Xml.Node item = q.child("item", null).attr("jid", u.jid()).attr("name", u.name).attr("subscription", "both");
            for (String g : u.groups) item.add(new Xml.Node("group").text(g));
        }
        for (String g : server.accounts.gateways()) q.child("item", null).attr("jid", g).attr("subscription", "both");
        return r;
    }

    private Xml.Node vcard(Xml.Node iq, String id) {
        Xml.Node r = result(iq);
        Xml.Node v = r.child("vCard", NS_VCARD);
        Accounts.User u = server.accounts.user(id);
        if (u == null) return r;   // own account without data
        v.add(new Xml.Node("FN").text(u.name));
        byte[] image = null;
        try {
            image = server.accounts.avatar(id);
        } catch (IOException e) {
            log("avatar of " + id + " unreadable: " + e);
        }
        if (image != null) {
            Xml.Node photo = new Xml.Node("PHOTO");
            photo.add(new Xml.Node("TYPE").text(mimeType(image)));
            photo.add(new Xml.Node("BINVAL").text(Base64.getEncoder().encodeToString(image)));
            v.add(photo);
        }
        return r;
    }

    private static String mimeType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    private Xml.Node result(Xml.Node iq) {
        return new Xml.Node("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", iq.attr("to")).attr("to", fullJid);
    }

    private Xml.Node error(Xml.Node iq, String type, String condition) {
        Xml.Node r = new Xml.Node("iq").attr("type", "error").attr("id", iq.attr("id")).attr("from", iq.attr("to")).attr("to", fullJid);
        Xml.Node payload = iq.firstChild();
        if (payload != null) r.add(payload.copy());
        r.add(new Xml.Node("error").attr("type", type).add(new Xml.Node(condition).attr("xmlns", NS_STANZAS)));
        return r;
    }

    // ---- presence ----

    /**
     * Broadcast presence (no 'to'): available is stamped with our full jid, gets the user's status from
     * Accounts when it has no <status>, and goes to every available contact; the first one also brings the
     * user the current presence of each available contact, then the stored offline messages. unavailable
     * goes to the same contacts (also sent on disconnect). Each resource of a user has its own presence.
     * Directed presence to a known user goes to that user's sessions, or the one at the full jid given
     * (subscription types stamped with our bare jid); subscribe from a roster contact is also
     * answered with subscribed from the contact (everyone is subscribed both ways); probe is answered with
     * the presence of each of the contact's resources. A gateway (Accounts.gateways) answers available or
     * unavailable presence to it with the same from itself (logged in / out). Presence to unknown addresses
     * is dropped.
     */
    /** The avatar bytes of a user, or null (XEP-0153: its SHA-1 goes in the presence). */
    private byte[] avatarOf(String id) {
        try {
            return server.accounts.avatar(id);
        } catch (IOException e) {
            return null;
        }
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void presence(Xml.Node n) {
        String type = n.attr("type");
        String to = n.attr("to");
        if (to == null) {
            if (type == null) {
                Xml.Node p = n.copy().attr("from", fullJid);
                Accounts.User u = server.accounts.user(user);
                if (p.find("status", null) == null && u != null && !u.status.isEmpty()) p.add(new Xml.Node("status").text(u.status));
                byte[] photo = avatarOf(user);
                if (photo != null) p.add(new Xml.Node("x").attr("xmlns", "vcard-temp:x:update").add(new Xml.Node("photo").text(sha1(photo))));
                boolean initial = !available;
                lastPresence = p;
                List<XmppSession> contacts = server.setAvailable(this, true);
                for (XmppSession c : contacts) c.send(p.copy().attr("to", c.fullJid));
                if (initial) {
                    for (XmppSession c : contacts) {
                        Xml.Node cp = c.lastPresence;
                        if (cp != null) send(cp.copy().attr("to", fullJid));
                    }
                    for (Xml.Node m : server.takeOffline(bareJid())) send(m);
                }
            } else if (type.equals("unavailable")) {
                boolean was = available;
                lastPresence = null;
                List<XmppSession> contacts = server.setAvailable(this, false);
                if (was) for (XmppSession c : contacts) c.send(n.copy().attr("from", fullJid).attr("to", c.fullJid));
            } else {
                log("dropped: presence of type " + type + " without 'to'");
            }
            return;
        }
        Jid j = Jid.parse(to);
        if (j != null && server.accounts.gateways().contains(j.full()) && (type == null || type.equals("unavailable"))) {
            send(new Xml.Node("presence").attr("from", j.full()).attr("to", fullJid).attr("type", type));
            return;
        }
        if (j == null || !j.isUser() || server.accounts.user(j.local) == null || "error".equals(type)) {
            log("dropped: presence to " + to);
            return;
        }
        List<XmppSession> sessions = server.sessions(j.local);
        if (j.resource != null) sessions.removeIf(s -> !j.full().equals(s.fullJid));
        if ("probe".equals(type)) {
            boolean none = true;
            for (XmppSession s : sessions) {
                Xml.Node cp = s.available ? s.lastPresence : null;
                if (cp != null) send(cp.copy().attr("to", fullJid));
                none &= cp == null;
            }
            if (none) send(new Xml.Node("presence").attr("from", j.bare()).attr("to", fullJid).attr("type", "unavailable"));
            return;
        }
        boolean subscription = "subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type) || "unsubscribed".equals(type);
        Xml.Node p = n.copy();
        if (subscription) p.attr("from", bareJid()).attr("to", j.bare()); else p.attr("from", fullJid);
        for (XmppSession s : sessions) s.send(p);
        if (sessions.isEmpty()) log("not delivered (offline): presence to " + to);
        if ("subscribe".equals(type) && isContact(j.local)) {
            send(new Xml.Node("presence").attr("type", "subscribed").attr("from", j.bare()).attr("to", bareJid()));
        }
    }

    private boolean isContact(String id) {
        for (Accounts.User u : server.accounts.rosterOf(user)) if (u.id.equals(id)) return true;
        return false;
    }

    // ---- message ----

    /**
     * Stamped with our full jid and routed: to the session bound under exactly the full jid given, else to the
     * user's first available session; otherwise kept for the bare jid (known user or not) and delivered after
     * that user's initial presence, with a urn:xmpp:delay stamp. Errors are not stored. Other domains get
     * service-unavailable back.
     */
    private void message(Xml.Node n) {
        String to = n.attr("to");
        String type = n.attr("type");
        if (to == null) {
            log("dropped: message without 'to'");
            return;
        }
        Jid j = Jid.parse(to);
        if (j == null || !j.isUser()) {
            if (!"error".equals(type)) {
                Xml.Node e = n.copy().attr("type", "error").attr("from", to).attr("to", fullJid);
                e.add(new Xml.Node("error").attr("type", "cancel").add(new Xml.Node(j == null ? "jid-malformed" : "service-unavailable").attr("xmlns", NS_STANZAS)));
                send(e);
            }
            return;
        }
        Xml.Node m = n.copy().attr("from", fullJid);
        boolean store = !"error".equals(type);
        XmppSession s = server.routeMessage(j, m, store);
        if (s != null) s.send(m);
        else log((store ? "stored for " : "dropped (error to offline) for ") + j.bare());
    }

    // ---- output ----

    /** Sends a stanza (from any thread); queued while this stream restarts; a failed write closes the session. */
    synchronized void send(Xml.Node n) {
        if (closed) return;
        if (restarting) {
            queue.add(n);
            return;
        }
        try {
            write(n.toXml());
        } catch (IOException e) {
            log("write failed: " + e);
            close();
        }
    }

    private synchronized void sendNow(String xml) throws IOException {
        write(xml);
    }

    /** Writes and flushes (SYNC_FLUSH when compressed). Callers hold the lock. */
    private void write(String xml) throws IOException {
        if (closed) throw new IOException("closed");
        log("-> " + xml);
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void writeStreamError(String condition) throws IOException {
        write("<stream:error><" + condition + " xmlns=\"" + NS_STREAMS + "\"/></stream:error></stream:stream>");
    }

    /** Sends a stream error and the closing tag; always false (the session ends). */
    private synchronized boolean streamError(String condition) {
        try {
            if (!closed) writeStreamError(condition);
        } catch (IOException ignored) {
            // closing anyway
        }
        return false;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /** Closes the socket (from any thread); the session's own thread then ends. */
    synchronized void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** End of the session thread: unregister, tell the contacts, free the zlib state. */
    private void end() {
        boolean wasAvailable = server.remove(this);
        if (wasAvailable) {
            for (XmppSession c : server.availableContacts(user)) {
                c.send(new Xml.Node("presence").attr("type", "unavailable").attr("from", fullJid).attr("to", c.fullJid));
            }
        }
        close();
        synchronized (this) {
            if (deflater != null) deflater.end();
        }
        if (inflater != null) inflater.end();
        log("session ended");
    }

    private String bareJid() {
        return user + "@" + DOMAIN;
    }

    private void log(String line) {
        String who = fullJid != null ? fullJid : user != null ? bareJid() : "-";
        if (line.length() > 600) line = line.substring(0, 600) + "... (" + line.length() + " chars)";
        XmppServer.log("xmpp #" + number + " " + who, line.replace("\n", "\\n").replace("\r", "\\r"));
    }

    /** local@domain/resource; local and resource may be null. */
    static final class Jid {
        final String local, domain, resource;

        private Jid(String local, String domain, String resource) {
            this.local = local;
            this.domain = domain;
            this.resource = resource;
        }

        static Jid parse(String s) {
            if (s == null) return null;
            int slash = s.indexOf('/');
            String resource = slash < 0 ? null : s.substring(slash + 1);
            String bare = slash < 0 ? s : s.substring(0, slash);
            int at = bare.indexOf('@');
            String local = at < 0 ? null : bare.substring(0, at);
            String domain = bare.substring(at + 1);
            if (domain.isEmpty() || (local != null && local.isEmpty()) || (resource != null && resource.isEmpty())) return null;
            return new Jid(local, domain.toLowerCase(), resource);
        }

        boolean isUser() {
            return local != null && domain.equals(DOMAIN);
        }

        String bare() {
            return local == null ? domain : local + "@" + domain;
        }

        String full() {
            return resource == null ? bare() : bare() + "/" + resource;
        }
    }
}
