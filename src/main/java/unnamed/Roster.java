package unnamed;

import java.util.Hashtable;

/**
 * The contacts the session knows, by bare address. Only active ones are in the user's roster.
 */
public final class Roster {
    public Hashtable contacts = new Hashtable();

    /**
     * Any known contact of the address (resource ignored), or null.
     */
    public Contact find(String jid) {
        return jid == null ? null : (Contact) contacts.get(Chat.bare(jid));
    }

    /**
     * The roster contact of the id, or null when it is not in the roster.
     */
    public Contact getContact(String id) {
        Contact c = find(id);
        return c != null && c.active ? c : null;
    }

    /**
     * Puts a room in the roster, or takes it out.
     */
    public void setActive(Room room, boolean active) {
        room.active = active;
        contacts.put(room.id, room);
    }
}
