package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * The chat session: the connection, this user, the roster, the avatars, and what the server sends.
 */
public final class Bootstrap {
    /**
     * The page an invite message links to.
     */
    public static String baseUrl = "http://apps.northwind.example/chat-for-facebook-pro/invite";
    static final String ROSTER = "jabber:iq:roster";
    private static Bootstrap instance;
    private static String status = "";
    /**
     * This user's bare address, user id and name.
     */
    public String jid;
    public String userId;
    public String nickname;
    private Object lastError;
    private Roster roster = new Roster();
    private Contact self;
    private RosterScreen rosterScreen;
    private XmppConnection connection;
    private ChatConnection rooms;
    private boolean started = false;
    private long connectedAt;
    private final Loader loader = new Loader();

    public static Bootstrap instance() {
        if (instance == null) instance = new Bootstrap();
        return instance;
    }

    public static void init() {
        instance();
    }

    /**
     * The status text sent with this user's presence.
     */
    public static void setStatus(String text) {
        status = text;
    }

    public void setRosterScreen(RosterScreen rosterScreen) {
        this.rosterScreen = rosterScreen;
    }

    /**
     * Prepares the connection; setAutoLogin(true) starts it, once the caller listens for its
     * events.
     */
    public void connect(boolean testMode, boolean tls) {
        close();
        started = false;
        lastError = null;
        connection = new XmppConnection(this, Config.SERVER_HOST, Config.PORT, tls);
    }

    public void setAutoLogin(boolean autoLogin) {
        if (autoLogin && connection != null && !started) {
            started = true;
            connection.start();
        }
    }

    public Object getLastError() {
        return lastError;
    }

    public void close() {
        if (rooms != null) rooms.close();
        if (connection != null) {
            connection.end();
            if (connectedAt > 0) {
                SessionStore store = SessionStore.getInstance();
                store.connectionType = "socket";
                store.duration = (System.currentTimeMillis() - connectedAt) / 1000;
                store.save();
                connectedAt = 0;
            }
        }
    }

    public XmppConnection getConnection() {
        return connection;
    }

    /**
     * Room stanzas (to an address of ChatConnection.CHAT_DOMAIN, direct ones included) go to the
     * room service, the others to the server.
     */
    public void send(Element stanza) {
        String to = stanza.getAttribute("to");
        if (rooms != null && to != null && Chat.bare(to).endsWith(ChatConnection.CHAT_DOMAIN)) {
            rooms.send(stanza);
        } else {
            connection.send(stanza);
        }
    }

    public Roster getRoster() {
        return roster;
    }

    public Contact getSelf() {
        return self;
    }

    public Loader getLoader() {
        return loader;
    }

    /**
     * Shows an error: the title is a string id.
     */
    public void showError(int type, int titleId, int unused, String text) {
        Display.showAlert(AlertType.ERROR, Strings.getInstance().get(titleId), text);
    }

    /**
     * The connection failed: the login screen hears of it, or, once logged in, the user is told
     * and taken back to the login screen.
     */
    void failed(XmppConnection from, String event, String error) {
        lastError = error;
        EventBus.dispatch(event, error);
        if (from == connection && connectedAt > 0) {
            close();
            Strings s = Strings.getInstance();
            Display.showAlert(AlertType.ERROR, s.get(207), s.get(208) + " " + s.get(238));
            Display.getInstance().showScreen(RegisterScreen.getInstance(), null);
        }
    }

    /**
     * The server gave this connection its address.
     */
    void bound(String fullJid) {
        jid = Chat.bare(fullJid);
        userId = Chat.getLocalPart(jid);
        nickname = userId;
        self = new Contact(jid, nickname, "both", null, jid, null);
        self.resourceName = Chat.resource(fullJid);
        roster.contacts.put(jid, self);
    }

    /**
     * The session is up: asks for the roster, then says this user is available.
     */
    void started() {
        IqStanza iq = new IqStanza(null, "get");
        iq.addChild(ROSTER, "query");
        connection.subscribe(new ElementPattern("iq", new String[]{"id"}, new String[]{iq.getAttribute("id")}),
                new ContactSyncTask(this, 1), true);
        send(iq);
        new InvitationListener(this);
        Presence p = new Presence();
        if (status.length() > 0) p.addChild(null, "status", status);
        send(p);
        connectedAt = System.currentTimeMillis();
        rooms = new ChatConnection(connection);
        rooms.start();
        EventBus.dispatch(EventBus.eventConnected, null);
    }

    /**
     * A stanza from the server (or from the room service, which hands its own in here).
     */
    void handle(Element stanza) {
        String from = stanza.getAttribute("from");
        if ("iq".equals(stanza.tag)) {
            Element query = stanza.getChild(ROSTER, "query");
            if (query != null) {
                // a roster push; the answer to the roster request goes to its ContactSyncTask (fire below)
                if ("set".equals(stanza.getAttribute("type"))) processRoster(stanza);
            } else if ("get".equals(stanza.getAttribute("type")) || "set".equals(stanza.getAttribute("type"))) {
                IqStanza error = new IqStanza(from, "error");
                error.setAttribute("id", stanza.getAttribute("id"));
                error.addChild(null, "error").addChild("urn:ietf:params:xml:ns:xmpp-stanzas", "service-unavailable");
                send(error);
            }
        } else if ("presence".equals(stanza.tag) && from != null) {
            Contact c = roster.find(from);
            if (c instanceof Room) {
                GroupChatScreen.handlePresence((Room) c, stanza, stanza.getAttribute("type"));
            }
            if (c != null && c != self) {
                c.setPresence((Presence) stanza);
                Element photo = stanza.findChild(new String[]{"vcard-temp:x:update", null}, new String[]{"x", "photo"});
                if (photo != null && photo.getText().length() > 0) c.avatarKey = photo.getText();
                rosterScreen.updateContact(c, 0);
                Object chat = RosterScreen.getChatMap().get(c.id);
                if (chat != null && !(c instanceof Room)) ((ChatScreen) chat).updateHeader();
                EventBus.dispatch(ChatScreen.STATUS_TEXT, new Object[]{c.id, c.status != null ? c.status : ""});
            }
        } else if ("message".equals(stanza.tag) && from != null && stanza.getChild(null, "body") != null) {
            Contact c = roster.find(from);
            if (c == null) {
                c = new Contact(Chat.bare(from), null, "none", null, Chat.bare(from), null);
                c.active = true;
                roster.contacts.put(c.id, c);
            }
            c.deliver(from, (Message) stanza);
            return;
        }
        connection.fire(stanza);
    }

    /**
     * Puts the items of a roster result or push in the roster.
     */
    void processRoster(Element stanza) {
        Element query = stanza.getChild(ROSTER, "query");
        Element[] items = query != null ? query.getChildren(null, "item") : new Element[0];
        for (int i = 0; i < items.length; i++) updateRoster(items[i]);
    }

    private void updateRoster(Element item) {
        String id = item.getAttribute("jid");
        Contact c = roster.find(id);
        if ("remove".equals(item.getAttribute("subscription"))) {
            if (c != null) c.active = false;
        } else {
            Element[] g = item.getChildren(null, "group");
            String[] groups = new String[g.length];
            for (int i = 0; i < g.length; i++) groups[i] = g[i].getText();
            if (c == null) {
                c = new Contact(id, item.getAttribute("name"), item.getAttribute("subscription"), groups, id, null);
                roster.contacts.put(id, c);
            } else {
                c.name = item.getAttribute("name");
                c.subscription = item.getAttribute("subscription");
                c.groups = groups;
            }
            c.active = true;
        }
        if (c != null) rosterScreen.updateContact(c, 0);
    }

    /**
     * A message was added to a contact's conversation: the roster row and the open chats hear of
     * it.
     */
    void notifyMessage(Contact contact, Message message) {
        if (rosterScreen != null) rosterScreen.updateContact(contact, 1);
        if (connection != null) connection.fire(message);
    }
}
