package unnamed;

import java.util.Vector;

/**
 * A roster contact: its presences (one per resource) and its conversations, each an
 * Object[]{address, Vector of unread rows}. A row is String[]{from, body, role, type, nick, senderId}.
 */
public class Contact {
    public String id;
    public String jid;
    public String name;
    public String subscription;
    public String[] groups;
    public String avatarKey;
    public String status;
    public Object presence;
    public String resourceName;
    /**
     * False for contacts the session only knows of (room occupants, direct room contacts): they
     * are not in the roster.
     */
    boolean active;
    private final Vector presences = new Vector();
    private final Vector conversations = new Vector();

    public Contact(String id, String name, String subscription, String[] groups, String jid, String avatarKey) {
        this.id = id;
        this.name = name;
        this.subscription = subscription;
        this.groups = groups != null ? groups : new String[0];
        this.jid = jid != null ? jid : id;
        this.avatarKey = avatarKey;
    }

    public String getName() {
        return name != null && name.length() > 0 ? name : Chat.getLocalPart(id);
    }

    /**
     * The text the roster row and the row menu show as the contact's title.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * The presence of the resource jid, or with jid null the most available one; null when the
     * contact is offline.
     */
    public Presence findPresence(String jid) {
        Presence best = null;
        for (int i = 0; i < presences.size(); i++) {
            Presence p = (Presence) presences.elementAt(i);
            if (jid != null) {
                if (jid.equals(p.getAttribute("from"))) return p;
            } else if (best == null || indexOf(p) < indexOf(best)) {
                best = p;
            }
        }
        return best;
    }

    /**
     * The presences, or null when there is none.
     */
    public Presence[] getPresences() {
        if (presences.size() == 0) return null;
        Presence[] a = new Presence[presences.size()];
        presences.copyInto(a);
        return a;
    }

    /**
     * Index into PresenceNames.presenceTokens of the most available presence: 5 when offline.
     */
    public int getPresenceIndex() {
        Presence p = findPresence(null);
        return p == null ? 5 : indexOf(p);
    }

    private static int indexOf(Presence p) {
        String show = p.getChild(null, "show") != null ? p.getChild(null, "show").getText() : "available";
        for (int i = 0; i < 5; i++) {
            if (PresenceNames.presenceTokens[i].equals(show)) return i;
        }
        return 1;
    }

    /**
     * Records a presence of one of the contact's resources; unavailable removes it, and
     * subscription presences change nothing.
     */
    void setPresence(Presence p) {
        String type = p.getAttribute("type");
        if (type != null && !"unavailable".equals(type)) return;
        String from = p.getAttribute("from");
        Presence old = findPresence(from);
        if (old != null) presences.removeElement(old);
        if (type == null) presences.addElement(p);
        // the status of the most available resource left
        p = findPresence(null);
        Element s = p != null ? p.getChild(null, "status") : null;
        status = s != null ? s.getText() : "";
    }

    /**
     * This user left the room: its presences are gone.
     */
    void clearPresences() {
        presences.removeAllElements();
    }

    public boolean isVisible() {
        return presences.size() > 0 || hasUnread();
    }

    public Vector getConversations() {
        return conversations;
    }

    public boolean hasUnread() {
        for (int i = 0; i < conversations.size(); i++) {
            if (((Vector) ((Object[]) conversations.elementAt(i))[1]).size() > 0) return true;
        }
        return false;
    }

    /**
     * The unread rows of a conversation, created empty when new.
     */
    public Vector getPendingMessages(String address) {
        if (address == null) address = id;
        for (int i = 0; i < conversations.size(); i++) {
            Object[] e = (Object[]) conversations.elementAt(i);
            if (address.equals(e[0])) return (Vector) e[1];
        }
        Vector rows = new Vector();
        conversations.addElement(new Object[]{address, rows});
        return rows;
    }

    public void clearPendingMessages(String address) {
        getPendingMessages(address).removeAllElements();
    }

    /**
     * Adds a message sent to or from address to the contact's conversation: a message without
     * from is one this user sent. The roster row and an open chat screen are told.
     */
    public void deliver(String address, Message message) {
        String from = message.getAttribute("from");
        Bootstrap session = Bootstrap.instance();
        if (from == null) from = session.jid;
        Element body = message.getChild(null, "body");
        Element nick = message.getChild(null, "nick");
        String type = message.getAttribute("type");
        String sender = message.getAttribute("fromJid");
        if (sender == null) sender = from;
        getPendingMessages(id).addElement(new String[]{from, body != null ? body.getText() : "",
                "", type != null ? type : "chat", nick != null ? nick.getText() : Chat.resource(from),
                Chat.escape(Chat.getLocalPart(sender))});
        session.notifyMessage(this, message);
    }

    /**
     * This user's address with the resource.
     */
    public String getFullJid() {
        return resourceName != null ? jid + "/" + resourceName : jid;
    }
}
