package unnamed;

/**
 * Presence names by presence index, and the label shown for a contact's resource.
 */
public final class PresenceNames {
    /**
     * The presence show values by index: 5 is offline, 6 and 7 are the room icons' slots.
     */
    public static final String[] presenceTokens = {"chat", "available", "dnd", "away", "xa", "unavailable", "muc", "muc-offline"};

    private PresenceNames() {
    }

    /**
     * The resource of an address, or null when it has none.
     */
    public static String resourceOf(String jid) {
        String r = Chat.resource(jid);
        return r.length() > 0 ? r : null;
    }
}
