package unnamed;

import java.util.Enumeration;

/**
 * This class handles iq requests of a session, such as room searches, and translates server
 * events into stanzas.
 * 
 *
 */
public final class IqHandler {
  
  /**
   * The owner of this handler. 
   */
  ChatConnection session;
  
  /**
   * Default contructor.
   * 
   * @param session The owner of this handler.
   * @param marker Unused.
   */
  private IqHandler(ChatConnection session, byte marker) {
    this.session = session;
  }
  
  /**
   * This constructor binds the handler to a session. The public no-argument constructor leaves
   * session null, so it must be set before handleIq or any task that uses it runs.
   */
  IqHandler(ChatConnection session) {
    this(session, (byte) 0);
  }
  
  public IqHandler() {
  }
  
  /**
   * Handles an inter operation {@link IqStanza stanza}. This will schedule a {@link DeliverTask delivery task}
   * with the reply, or with an error reply when the request fails.
   * 
   * @param stanza The element that needs to be processed.
   */
  final void handleIq(final Element stanza) {
    // Without a disco items query the bare base address is fetched, and its reply still goes
    // through mergeResults.
    final String base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(this.session)).toString();
    String url = base;
    // Room search queries.
    final Element query = stanza.getChild(Namespaces.DISCO_ITEMS, "query");
    if (query != null) {
      url = new StringBuffer().append(base).append("/rooms?action=search").toString();
      final String[] params = {"type","limit","start","end"};
      // Only these four attributes are forwarded, in this fixed order, and absent ones are left
      // out. Values are unescaped and escaped again for the query, e.g. limit="10" adds
      // "&limit=10".
      for (int i = 0; i<params.length; i++) {
        final String value = query.getAttribute(params[i]);
        if (value != null) {
          final String value2 = Device.unescape(value);
          url = new StringBuffer().append(url).append("&").append(params[i]).append("=").append(Device.escape(value2)).toString();
        }
      }
    }
    // Any failure, such as a stanza that is not an IqStanza, an unreadable reply or a request
    // without a query, delivers an error reply instead, so the requester is answered.
    try {
      final String text = ChatConnection.fetchText(this.session, url);
      final JsonObject json = new JsonObject(text);
      final IqStanza stanza2 = mergeResults((IqStanza)stanza, json);
      Device.timer.schedule(new DeliverTask(this, stanza2), 10L);
    } catch (Exception e) {
      final IqStanza error = new IqStanza(stanza.getAttribute("from"), "error");
      error.setAttribute("from", stanza.getAttribute("to"));
      error.setAttribute("id", stanza.getAttribute("id"));
      error.addChild(null, "error").addChild("urn:ietf:params:xml:ns:xmpp-stanzas", "service-unavailable");
      Device.timer.schedule(new DeliverTask(this, error), 10L);
    }
  }
  /*
   * Places all results inside a query iq element.
   * @param request The requesting stanza.
   * @param json The JSON message from the server.
   * @return An iq stanza containing all the results in json.
   */
  private static IqStanza mergeResults(final IqStanza request, final JsonObject json) {
    // A request without a query child throws here. The reply's query reuses the request query's
    // namespace.
    final Element query = request.getChild(null, "query");
    IqStanza stanza = IqStanza.reply(request);
    Element result = stanza.addChild(query.namespace, "query");
    // Coalesce all results for search into a single query element.
    if (result.namespace.equals(Namespaces.DISCO_ITEMS)) {
      try {
        // Every top-level key must hold an array of flat objects. Each object becomes one item
        // with one attribute per key, e.g. {"rooms":[{"name":"a","users":"3"}]} gives an item with
        // name="a" and users="3". A JsonException stops the merge and keeps the items added so
        // far.
        final Enumeration keys = json.keys();
        while (keys.hasMoreElements()) {
          final String key = (String)keys.nextElement();
          final JsonArray array = json.getArray(key);
          for (int i = 0; i < array.items.size(); i++) {
            final JsonObject checkrooms = array.getObject(i);
            final Enumeration keys2 = checkrooms.keys();
            final Element item = result.addChild(null, "item");
            while (keys2.hasMoreElements()) {
              final String key2 = (String)keys2.nextElement();
              item.setAttribute(key2, checkrooms.getString(key2));
            }
          }
        }
      } catch (JsonException e) {
        
      }
    }
    return stanza;
  }
  /*
   * Generates a response from a JSON message.
   * @param json The json message, with all responses.
   * @return The server generated responses.
   */
  public static Element[] parseEvents(final JsonObject json) {
    // Returns null when there is no "events" key or the JSON fails before the array is made.
    Element[] evts = null;
    try {
      if (json.has("events")) {
        final JsonArray events  = json.getArray("events");
        // The array length equals the event count. Unknown event types leave null slots, and a
        // JsonException part way returns the array as filled so far, so callers must skip nulls.
        evts = new Element[events.items.size()];
        for (int i = 0; i<events.items.size(); i++) {
          final JsonObject event = events.getObject(i);
          final String type = event.getString("type");
          final String room = Device.unescape(event.getString("room"));
          if ("join".equals(type)) {
            final JsonObject data = event.getObject("data");
            final String nick = Device.unescape(data.getString("nick"));
            final String mid = data.getString("jid");
            Element tag = new Presence();
            tag.setAttribute("from", new StringBuffer().append(room).append("@").append(ChatConnection.CHAT_DOMAIN).append("/").append(nick).toString());
            final Element x = tag.addChild("http://jabber.org/protocol/muc#user", "x");
            final Element item = x.addChild(null, "item");
            item.setAttribute("affiliation", "none");
            item.setAttribute("role", "participant");
            item.setAttribute("jid", new StringBuffer().append(mid).append("@chat.facebook.com").toString());
            evts[i] = tag;
          } else if ("message".equals(type)) {
            final JsonObject data = event.getObject("data");
            final String fromJid = data.getString("from");
            final String nick = Device.unescape(data.getString("nick"));
            final String body2 = data.getString("text");
            Element tag = new Message(null, "groupchat");
            tag.setAttribute("from", new StringBuffer().append(room).append("@").append(ChatConnection.CHAT_DOMAIN).append("/").append(nick).toString());
            tag.setAttribute("fromJid", fromJid);
            tag.addChild(null, "body", body2);
            tag.addChild("http://jabber.org/protocol/nick", "nick", nick);
            evts[i] = tag;
          } else if ("private-message".equals(type)) {
            final JsonObject data = event.getObject("data");
            final String from = data.getString("from");
            final String ownJid = Bootstrap.instance().jid;
            final String nick = Device.unescape(data.getString("nick"));
            final String body2 = data.getString("text");
            Element tag = new Message(null, "private");
            // A private message gets the address "direct_" + sender + "_" + room and is addressed
            // to the local user's jid.
            final String uri = new StringBuffer().append("direct_").append(from).append("_").append(room).toString();
            tag.setAttribute("from", new StringBuffer().append(uri).append("@").append(ChatConnection.CHAT_DOMAIN).toString());
            tag.setAttribute("to", ownJid);
            tag.setAttribute("fromJid", from);
            tag.addChild(null, "body", body2);
            tag.addChild("http://jabber.org/protocol/nick", "nick", nick);
            evts[i] = tag;              
          } else if ("leave".equals(type)) {
            final JsonObject data = event.getObject("data");
            final String nick = Device.unescape(data.getString("nick"));
            final String mid = data.getString("jid");
            Element tag = new Presence();
            tag.setAttribute("from", new StringBuffer().append(room).append("@").append(ChatConnection.CHAT_DOMAIN).append("/").append(nick).toString());
            // Leave events become unavailable presences with the role "none".
            tag.setAttribute("type", "unavailable");
            final Element x = tag.addChild("http://jabber.org/protocol/muc#user", "x");
            final Element item2 = x.addChild(null, "item");
            item2.setAttribute("affiliation", "none");
            item2.setAttribute("role", "none");
            item2.setAttribute("jid", new StringBuffer().append(mid).append("@chat.facebook.com").toString());
            evts[i] = tag;
          }
        }
      }
    } catch (JsonException e) {
    }
    return evts;
  }
}
