package unnamed;

/**
 * Listens for room invitations and shows the invited room's join form (RoomForm), on top of the
 * screen shown. Bootstrap.started() makes one for each connection.
 */
final class InvitationListener implements ResultListener {
	private final Bootstrap session;

	public InvitationListener(Bootstrap s) {
		this.session = s;
		
		// Intercept all messages
		ElementPattern messageFilter = new ElementPattern("message", null, null);
		
		// Those which contain an "x" tag (a pattern sees no namespace: handleStanza checks it)
		ElementPattern xFilter = new ElementPattern("x", null, null);
		
		messageFilter.child = xFilter;
		
		// Register the interception
		session.getConnection().subscribe(messageFilter, this, false);
		
		// Also intercept "iq" packets of "set" type that contain the same "x" tag
		ElementPattern iqFilter = new ElementPattern("iq", new String [] { "type" }, new String [] { "set" });
		iqFilter.child = xFilter;
		
		// Register it
		session.getConnection().subscribe(iqFilter, this, false);		
	}

	/**
	 * An invitation (GroupChatScreen.sendInvite) names the room in its body's link: the r parameter
	 * is the invite's JSON, encoded with HttpClient2.encodeText.
	 */
	public final void handleStanza(Element packet) {
		Element body = packet.getChild(null, "body");
		String link = body != null ? body.getText() : "";
		if (packet.getChild(Defaults.CONFERENCE_NS, "x") == null || link.indexOf("?r=") < 0) {
			return;
		}
		try {
			String room = Chat.unescape(new JsonObject(HttpClient2.decodeText(link.substring(link.indexOf("?r=") + 3))).getString("room"));
			synchronized (Display.getLock()) {
				Display display = Display.getInstance();
				display.showScreen(new RoomForm(Chat.unescape(Chat.getLocalPart(room)), 0), display.getMenuScreen());
			}
		} catch (Exception e) {
			// no invitation of this program: nothing to show
		}
	}
}
