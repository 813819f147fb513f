package unnamed;

final class IncomingPacketRegistrar implements PacketListener {
	private final Roster session;

	public IncomingPacketRegistrar(Roster s) {
		this.session = s;
		
		// Intercept all messages
		PacketFilter messageFilter = new PacketFilter("message", null, null);
		
		// Those which contain an "x" tag of the given namespace
		PacketFilter xFilter = new PacketFilter("x", new String [] { "xmlns" }, new String [] { Logger.NS_CONFERENCE_INVITE });
		
		messageFilter.child = xFilter;
		
		// Register the interception
		PacketDispatcher.addListener(messageFilter, this);
		
		// Also intercept "iq" packets of "set" type that contain the same "x" tag
		PacketFilter iqFilter = new PacketFilter("iq", new String [] { "type" }, new String [] { "set" });
		iqFilter.child = xFilter;
		
		// Register it
		PacketDispatcher.addListener(iqFilter, this);		
	}

	public final void onPacket(XmlElement packet) {
		if (Roster.getClient(session).getUserInterface() != null) {
			Roster.getClient(session).getUserInterface();
		}
	}
}
