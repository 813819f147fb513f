package unnamed;

/**
 * A presence stanza.
 */
public final class Presence extends Element {

    /**
     * 1 for a phone client, 0 for a desktop one: 1 when the resource of from contains "mobile" or
     * "phone", in any case.
     */
    public int kind;

    public Presence() {
        super(null, "presence");
    }

    /**
     * @param type the presence type, null for none
     */
    public Presence(String type) {
        this();
        setAttribute("type", type);
    }

    /**
     * Builds a presence; null arguments are left out. The priority is written only when type is
     * null (an available presence), so a leave is just {@code <presence to=".." type="unavailable"/>}.
     */
    public Presence(String to, String type, String show, String status, int priority) {
        this();
        setAttribute("to", to);
        setAttribute("type", type);
        if (show != null) {
            addChild(null, "show", show);
        }
        if (status != null) {
            addChild(null, "status", status);
        }
        if (type == null) {
            addChild(null, "priority", String.valueOf(priority));
        }
    }

    /**
     * Also sets {@link #kind} when from is set.
     */
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
        if ("from".equals(name)) {
            int slash = value == null ? -1 : value.indexOf('/');
            String resource = slash < 0 ? "" : value.substring(slash + 1).toLowerCase();
            kind = resource.indexOf("mobile") >= 0 || resource.indexOf("phone") >= 0 ? 1 : 0;
        }
    }
}
