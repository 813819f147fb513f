package unnamed;

/**
 * Handles the responses of the contact list synchronization steps:
 * - processing the contact list (state 1: Bootstrap.started() registers one for the roster result)
 * - re-sending subscription requests for a contact (state 2)
 * - collecting gateway identities (state 3)
 * An error answer goes to handleError, a result to handleResult.
 */
final class ContactSyncTask implements ResultListener {
	static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
	private int state;
	
	public boolean sendSubscribed;
	public Contact contact;
	private final Bootstrap session;
	
	public ContactSyncTask(Bootstrap s, int state) {
		session = s;
		this.state = state;
	}

	public final void handleStanza(Element packet) {
		if ("error".equals(packet.getAttribute("type"))) {
			handleError(packet);
		} else {
			handleResult(packet);
		}
	}

	public final void handleError(final Element packet) {
		switch (state) {
		case 1:
			finishSync(packet);
			break;
		}
	}
	
	public final void handleResult(Element packet) {
		switch (state) {
		case 3:
			Element identity = packet.findChild(new String [] {NS_DISCO_INFO, NS_DISCO_INFO}, new String [] {"query", "identity"});
			if (identity != null) {
				String category = identity.getAttribute("category");
				if (category.compareTo("gateway") == 0) {
					// The roster tells a gateway by its address (RosterGroup.createContactItem): its row is redrawn.
					RosterScreen.getInstance().updateContact(contact, 2);
				}
			}
			break;
		case 1:
			finishSync(packet);
			break;
		case 2:
			if (sendSubscribed) {	
				Presence s = new Presence("subscribed");
				s.setAttribute("to", contact.jid);
				session.send(s);
			}
			Presence p = new Presence("subscribe");
			p.setAttribute("to", contact.jid);
			session.send(p);			
			break;
		}
		

	}

	private void finishSync(Element packet) {
		session.processRoster(packet);
		RosterScreen.getInstance().requestRepaint();
	}
}
