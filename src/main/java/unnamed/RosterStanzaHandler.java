package unnamed;

/**
 * Stanza handler redirecting roster item requests.
 */
final class RosterStanzaHandler implements ResultListener {
    private final RosterScreen owner;

    RosterStanzaHandler(RosterScreen owner) {
        this.owner = owner;
    }

    /**
     * Passes this stanza to a panel associated with the item
     * specified in the stanza.
     *
     * @param stanza response to query items
     */
    public final void handleStanza(Element stanza) {
        String jid = stanza.getAttribute("from");

        Roster roster = RosterScreen.getSession(owner).getRoster();

        // A sender missing from the roster is dropped without any reply.
        Contact item = roster.find(jid);

        if (item != null) {
            try {
                // A failure while selecting is ignored, and the stanza is still forwarded.
                synchronized (Display.getLock()) {
                    RosterScreen.selectContact(owner, item);
                }
            } catch (Exception ex) {
            }

            // Pass this result to the result listener.
            RosterGroup group = DefaultGroup.find(owner.rosterList);
            ContactItem target = group != null ? group.getPanel(item) : null;

            // Forwarded only when both a group and a panel for the contact exist.
            if (target != null) {
                ((ResultListener) target).handleStanza(stanza);
            }
        }
    }
}
