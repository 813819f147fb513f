package unnamed;

import java.util.TimerTask;
import java.util.Vector;

/**
 * This is the class that implements group chat on top of the room web service. It takes the pending
 * {@link Element Elements} of a session and translates them into commands to the server.
 * 
 *
 */
final class RequestProcessor extends TimerTask {
  
  /**
   * The owner of this class. 
   */
  final ChatConnection session;
  
  /**
   * Default constructor.
   * @param session The owner of this task.
   */
  RequestProcessor(final ChatConnection session) {
    this.session = session;
  }
  
  /**
   * On run, this method reviews pending packages and processes them to generate commands to the
   * server.
   */
  public final void run() {
    // If the session is not running yet nothing is processed on this pass. One second later the
    // session is asked to schedule its start again; this task is not rerun directly.
    if (!ChatConnection.isRunning(this.session)) {
      Device.timer.schedule(new RetryTask(this),1000L);
    } else {
      // The pending collection's lock is held for the whole pass, including the final clearing of
      // the buffer.
      synchronized(ChatConnection.getPending(this.session)) {
        for (int i = 0; i < ChatConnection.getPending(this.session).size(); i++) {
          Element stanza = null;
          try {
            // Entries that are not Elements leave stanza null and are skipped. A
            // RuntimeException from the lookup skips that slot instead of ending the pass.
            final Object tmp = ChatConnection.getPending(this.session).elementAt(i);
            if (tmp instanceof Element) {
              stanza = (Element)tmp;
            }
          } catch (RuntimeException e) { continue; }
          if (stanza == null) continue;
          
          final IqHandler handler = ChatConnection.getIqHandler(this.session);
          
          if (stanza.tag == "presence") {
            Element presence = stanza;
            String base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(handler.session)).toString();
            final String type = presence.getAttribute("type");
            String url = null;
            // Any type other than "unavailable" is handled as a join, so a presence with no type
            // joins the room. A failed leave request is ignored.
            if (type == "unavailable") {
              // Room leave request.
              final String room = Chat.roomName(presence.getAttribute("to"));
              url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=leave").toString();
              try {
                ChatConnection.fetchText(handler.session, url);
              } catch (Exception e2) {
              }
            } else {
              // Room join request.
              final String to = presence.getAttribute("to");
              final String room = Chat.roomName(to);
              final String image = Avatars.hashOf(Device.toBytes(room));
              final String nick = Chat.resource(to);
              Element passwordElement;
              // With no password child the password is the empty string, which the create step
              // treats the same as no password.
              String password = (passwordElement = presence.findChild(new String[0], new String[]{"x","password"})) != null ? passwordElement.getText() : "";
              final Element createRoom = presence.findChild(new String[]{Namespaces.MUC, Namespaces.MUC}, new String[]{"x","create"});
              // Only a presence carrying the create child asks the server to create a private room
              // first. All other presences go straight to the join.
              if (createRoom != null) {
                url = new StringBuffer().append(base).append("/rooms?action=create&name=").append(Device.escape(room)).append("&private=true").toString();
                if (password != null && password.length() > 0) {
                  url = new StringBuffer().append(url).append("&password=").append(Device.escape(password)).toString();
                }
                try {
                  final String text = ChatConnection.fetchText(handler.session, url);
                  final JsonObject json = new JsonObject(text);
                  if (!json.getString("result").equals("ok")) {
                    final String reason = json.getString("reason");
                    // A "conflict" reason means the room already exists, so the flow falls through
                    // to the join. Any other reason reports ROOM_CREATE_FAILED and skips the join
                    // for this stanza, as does an exception from the create request or its JSON.
                    if ("conflict".equals(reason)) {
                      // The room already exists; join it.
                    } else {
                      EventBus.dispatch(EventBus.ROOM_CREATE_FAILED, new String[]{reason});
                      continue;
                    }
                  }
                } catch (Exception e2) {
                  EventBus.dispatch(EventBus.ROOM_CREATE_FAILED, new String[]{e2.toString()});
                  continue;
                }
              }
              // ROOM_JOINED is dispatched before the join request is sent, so listeners hear of
              // the join even if that request fails.
              EventBus.dispatch(EventBus.ROOM_JOINED, new String[]{image, nick, password, room});
              base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(handler.session)).toString();
              url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=join&nick=").append(Device.escape(nick)).toString();
              try {
                ChatConnection.fetchText(handler.session, url);
              } catch (Exception e2) {
              }
              base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(handler.session)).toString();
              url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=get_members").toString();
              try {
                final String text = ChatConnection.fetchText(handler.session, url);
                final JsonObject json = new JsonObject(text);
                
                // Each member becomes a participant presence from "room@domain/nick" and is
                // processed as if the server had sent it. If a failure happens part way, the
                // members before it have already been processed.
                final JsonArray members = json.getArray("members");
                {
                  for (int i2 = 0; i2 < members.items.size(); i2++) {
                    final JsonObject member = members.getObject(i2);
                    final String mnick = Device.unescape(member.getString("nick"));
                    final String mid = member.getString("jid");
                    Element mucTag = new Presence();
                    mucTag.setAttribute("from", new StringBuffer().append(room).append("@").append(ChatConnection.CHAT_DOMAIN).append("/").append(mnick).toString());
                    final Element mucUsertag = mucTag.addChild("http://jabber.org/protocol/muc#user", "x");
                    final Element item2 = mucUsertag.addChild(null, "item");
                    item2.setAttribute("affiliation", "none");
                    item2.setAttribute("role", "participant");
                    item2.setAttribute("jid", new StringBuffer().append(mid).append("@chat.facebook.com").toString());
                    ChatConnection.processStanza(handler.session, mucTag);
                  }
                }
              } catch (Exception e2) {
              }
              base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(handler.session)).toString();
              // Only the 15 most recent messages are requested.
              url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=get_messages&limit=15").toString();
              try {
                final String text = ChatConnection.fetchText(handler.session, url);
                final JsonObject json = new JsonObject(text);
                
                final JsonArray messages = json.getArray("messages");
                Element[] msgs = new Element[messages.items.size()];
                for (int i2 = 0; i2 < messages.items.size(); i2++) {
                  final JsonObject message = messages.getObject(i2);
                  final String fromJid = message.getString("from");
                  final String msgnick = Device.unescape(message.getString("nick"));
                  final String msgbody = message.getString("text");
                  Element messageTag = new Message(null, "groupchat");
                  messageTag.setAttribute("from", new StringBuffer().append(room).append("@").append(ChatConnection.CHAT_DOMAIN).append("/").append(msgnick).toString());
                  messageTag.setAttribute("fromJid", fromJid);
                  messageTag.addChild(null, "body", msgbody);
                  messageTag.addChild("http://jabber.org/protocol/nick", "nick", msgnick);
                  msgs[i2] = messageTag;
                }
                // The history is delivered by a timer task 10 ms later, outside this pass and the
                // pending lock.
                Device.timer.schedule(new SendTask(handler, msgs), 10L);
              } catch (Exception e2) {
              }
            }
          } else if (stanza.tag == "message") {
            
            Element message = stanza;
            String base = new StringBuffer().append("http://203.0.113.10:").append(ChatConnection.getPort(handler.session)).toString();
            final Element body = message.getChild(null, "body");
            final Element x = message.findChild(new String[0], new String[]{"x","invite"});
            final String room = Chat.roomName(message.getAttribute("to"));
            
            String url = base;
            // A body takes precedence over an invite. If there is neither, url stays the bare base
            // and that address is still fetched. A body to a direct address is a private message,
            // any other one a room message, whatever the type (chats and the composer send
            // "chat" or none).
            if (body != null) {
              if (!room.startsWith("direct_")) {
                url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=post&message=").append(Device.escape(body.getText())).toString();
              } else {
                // Private rooms are named "direct_" followed by the user and the room.
                final Vector info = Device.split(room.substring(7), ChatConnection.NAME_SEPARATOR);
                // substring(7) drops the 7-character "direct_" prefix. The rest is split on
                // NAME_SEPARATOR into the target user and the real room: "direct_bob" + separator
                // + "lobby" gives to "bob" and room2 "lobby". At least two parts are expected.
                final String to = (String)info.elementAt(0);
                final String room2 = (String)info.elementAt(1);
                url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room2)).append("?action=post&message=").append(Device.escape(body.getText())).append("&type=private").append("&to=").append(Device.escape(to)).toString();
              }
            } else if (x != null) {
              // Room invite request.
              final String jid = Chat.roomName(x.getAttribute("to"));
              url = new StringBuffer().append(base).append("/rooms/").append(Device.escape(room)).append("?action=invite&jid=").append(Device.escape(jid)).toString();
            }
            try {
              ChatConnection.fetchText(handler.session, url);
            } catch (Exception e2) {
            }
          } else if (stanza.tag == "iq") {
            // iq stanzas go to the iqHandler, which delivers its own reply later.
            handler.handleIq(stanza);
          }
        }
        // The buffer is emptied after every pass, so stanzas whose request failed are dropped and
        // not retried.
        ChatConnection.getPending(this.session).removeAllElements();
      }
    }

  }
}
