package unnamed;

import java.util.Hashtable;

/**
 * Loads contacts' avatars from their vCards and keeps them by avatar key.
 */
public final class Loader {
    private final Hashtable cache = new Hashtable();
    private final Hashtable pending = new Hashtable();

    /**
     * Object[]{contact id, image bytes}, or null when not loaded.
     */
    public Object[] lookup(String key) {
        return key == null ? null : (Object[]) cache.get(key);
    }

    /**
     * Asks the server for the vCard of id; a load already running for id is shared.
     */
    public synchronized LoadRequest request(String id) {
        LoadRequest r = (LoadRequest) pending.get(id);
        if (r == null) {
            r = new LoadRequest(this, id);
            pending.put(id, r);
            IqStanza iq = new IqStanza(id, "get");
            iq.addChild("vcard-temp", "vCard");
            Bootstrap session = Bootstrap.instance();
            session.getConnection().subscribe(new ElementPattern("iq", new String[]{"id"},
                    new String[]{iq.getAttribute("id")}), r, true);
            session.send(iq);
        }
        return r;
    }

    synchronized void done(String id) {
        pending.remove(id);
    }

    /**
     * Keeps the image under key; with key null, under the image's hash, which becomes the
     * contact's avatar key.
     */
    public void store(Object image, Contact contact, String key) {
        if (key == null) {
            key = Avatars.hashOf((byte[]) image);
            contact.avatarKey = key;
        }
        cache.put(key, new Object[]{contact.id, image});
    }
}
