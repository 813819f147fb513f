package unnamed;

/**
 * A message stanza.
 */
public final class Message extends Element {

    /**
     * @param to   the addressee, null for none
     * @param type the message type, null for none
     */
    public Message(String to, String type) {
        super(null, "message");
        setAttribute("to", to);
        setAttribute("type", type);
    }

    /**
     * Sets the text of the body child, adding the child if there is none.
     */
    public void setBody(String body) {
        Element child = getChild(null, "body");
        if (child == null) {
            child = addChild(null, "body");
        }
        child.text = body;
    }

    /**
     * Same as {@link #addChild(String, String)}.
     */
    public Element addChildElement(String ns, String tag) {
        return addChild(ns, tag);
    }
}
