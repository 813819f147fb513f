package unnamed;

/**
 * Fixed values.
 */
public final class Defaults {

    /** Namespace of a room invitation. */
    public static final String CONFERENCE_NS = "jabber:x:conference";
}
