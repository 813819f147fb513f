package unnamed;

/**
 * What a RoomForm does besides joining the room.
 */
final class RoomFlags {
    /**
     * Create the room first, as a private room (the join alone makes a missing room public).
     */
    static final int CREATE = 1;
    /**
     * The form is the invite of an open room: no room search, and the room's invite list opens
     * once it is joined.
     */
    static final int INVITE = 2;

    private RoomFlags() {
    }
}
