package unnamed;

/**
 * An iq stanza.
 */
public final class IqStanza extends Element {

    private static int lastId;

    /**
     * Builds an iq with a new id, unique in this run.
     *
     * @param to   the addressee, null for none
     * @param type the iq type
     */
    public IqStanza(String to, String type) {
        super(null, "iq");
        setAttribute("to", to);
        setAttribute("type", type);
        setAttribute("id", nextId());
    }

    private static synchronized String nextId() {
        return "iq" + (++lastId);
    }

    /**
     * @return a result iq for request: the same id, to and from swapped
     */
    public static IqStanza reply(IqStanza request) {
        IqStanza reply = new IqStanza(request.getAttribute("from"), "result");
        reply.setAttribute("from", request.getAttribute("to"));
        reply.setAttribute("id", request.getAttribute("id"));
        return reply;
    }
}
