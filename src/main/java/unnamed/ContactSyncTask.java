package unnamed;

/**
 * Handles the responses of the contact list synchronization steps:
 * - loading the stored conferences
 * - processing the contact list
 * - re-sending subscription requests for a contact
 * - collecting gateway identities
 */
final class ContactSyncTask extends ResponseHandler {
	private int state;
	
	public boolean notifyOnFinish;
	public boolean sendSubscribed;
	public Contact contact;
	private final Roster session;
	
	public ContactSyncTask(Roster s, int state) {
		session = s;
		this.state = 0;
		this.state = state;
	}

	public final void execute(final XmlElement packet) {
		switch (state) {
		case 0:
			session.bookmarksLoaded = false;
			break;
		case 1:
			finishSync(packet);
			break;
		}
	}
	
	public final void process(XmlElement packet) {
		switch (state) {
		case 0:
		{
			session.bookmarksLoaded = true;
			XmlElement conferenceQuery = packet.findPath(new String [] { null, Logger.NS_CONFERENCE_STORAGE }, new String [] { "query", Logger.TAG_STORAGE });
			
			if (conferenceQuery != null) {
				Roster.getStorage(session).select(Logger.NS_CONFERENCE_STORAGE, Logger.TAG_STORAGE);
				Roster.getStorage(session).load(conferenceQuery);

			}
			
			XmlElement bookmarkQuery = packet.findPath(new String [] { null, Logger.NS_AUTOJOIN_STORAGE }, new String [] { "query", Logger.TAG_STORAGE });
			if (bookmarkQuery != null) {
				Roster.getStorage(session).select(Logger.NS_AUTOJOIN_STORAGE, Logger.TAG_STORAGE);
				Roster.getStorage(session).load(bookmarkQuery);
			}
				
			XmlElement[] items = conferenceQuery.getChildren(null, Logger.TAG_CONFERENCE);
			for (int i = 0; i < items.length; i++) {
				XmlElement item = items[i];
				
				String jid = item.getAttribute("jid");
				XmlElement nick = item.getChild(null, "nick");
				XmlElement password = item.getChild(null, "password");
				
				String nickStr = (nick != null)? nick.getText() : null;
				String passwordStr = (password != null)? password.getText() : null;
				String autoJoinAttr = item.getAttribute("autojoin");
				boolean autoJoin = (autoJoinAttr != null)? autoJoinAttr.equals("true") : false;
				
				// Check whether auto-join is overridden in the stored settings.
				XmlElement[] bookmarkedConferences = bookmarkQuery.findChildren(null, Logger.TAG_CONFERENCE, new String [] {"jid"}, new String [] {jid});
				if (bookmarkedConferences.length > 0) {
					if (bookmarkedConferences[0].getAttribute("fim_autojoin").equals("false")) {
						autoJoin = false;
					}
					else {
						autoJoin = true;
					}
				}
				
				// If there is an existing contact associated with the JID
				Contact existingContact = session.getContact(Contact.bareJid(jid));
				if (existingContact != null) {
					// And it isn't a conference
					if (!(existingContact instanceof Conference)) {
						// Then remove it from the contact list
						session.contacts.remove(existingContact.jid);
						if (Roster.getClient(session).getUserInterface() != null)
							Roster.getClient(session).getUserInterface().removeContact(existingContact);
					}
				}
					
				Conference conference = session.addConference(jid, Contact.bareJid(jid), nickStr, passwordStr, autoJoin);
				if (Roster.getClient(session).getUserInterface() != null)
					Roster.getClient(session).getUserInterface().updateContact(conference, 2);
			}
			break;
		}
		case 3:
			String from = packet.getAttribute("from");
			XmlElement identity = packet.findPath(new String [] {Logger.NS_DISCO_INFO, Logger.NS_DISCO_INFO}, new String [] {"query", "identity"});
			if (identity != null) {
				String type = identity.getAttribute("type");
				String category = identity.getAttribute("category");
				String name = identity.getAttribute("name");
				if (category.compareTo("gateway") == 0) {
					session.gateways.put(from, new String[] { type, name });
					Roster.gatewaysChanged(session);
					
					// Notify UI about change of capabilities
					if (Roster.getClient(session).getUserInterface() != null)
						Roster.getClient(session).getUserInterface().updateContact(contact, 2);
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
				Roster.getClient(session).sendPresence(s);
			}
			Presence p = new Presence("subscribe");
			p.setAttribute("to", contact.jid);
			Roster.getClient(session).sendPresence(p);			
			break;
		}
		

	}

	private void finishSync(XmlElement packet) {
		Roster.processRoster(session, packet);
		if (notifyOnFinish) {
			Roster.getClient(session).postEvent(-1, null);
		}
		UserInterface sink = Logger.getInstance().getUserInterface();
		if (sink != null) {
			sink.refreshContacts();
		}
	}
}
