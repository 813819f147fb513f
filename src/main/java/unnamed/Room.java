package unnamed;

/**
 * A chat room, as a contact: its id is the room address.
 */
public final class Room extends Contact {
    /**
     * The name of the roster group that is never shown.
     */
    public static final String hiddenGroupName = "";
    public String title;

    public Room(String id, String title) {
        super(id, Chat.getLocalPart(id), "both", null, id, null);
        this.title = title;
    }

    /**
     * This user's nickname in the room.
     */
    public String getNickname() {
        return resourceName;
    }
}
