package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Group chat screen.
 */
public final class GroupChatScreen extends ChatScreen implements ResultListener {
  /**
   * Counter appended to generated room names.
   */
  private static int roomIndex = 0;

  /**
   * Occupant list screen.
   */
  MenuScreen occupantScreen;

  /**
   * Occupant list.
   */
  private UIPanel occupantList;

  /**
   * Presences matching the rows of {@link #inviteList}.
   */
  private final Vector pendingInvites = new Vector();

  /**
   * Create room menu action.
   */
  private final Label createRoomCommand =
      new Label(strings.get(908), 42);

  /**
   * Leave room menu action.
   */
  private final Label leaveCommand =
      new Label(strings.get(924), 42);

  /**
   * Invite screen.
   */
  MenuScreen inviteScreen;

  /**
   * Invite candidate list.
   */
  UIPanel inviteList;

  /**
   * Add contact menu action.
   */
  private final Label addContactCommand =
      new Label(strings.get(251), 42);

  /**
   * View profile.
   */
  private final Label profileCommand =
      new Label(strings.get(754), 42);

  /**
   * Invite menu action.
   */
  private final Label inviteCommand =
      new Label(strings.get(259), 42);

  /**
   * Occupant list menu action.
   */
  private final Label occupantsCommand =
      new Label(strings.get(909), 42);

  /**
   * Loading text for updating message history on entering group chat.
   */
  private final Label loadHistoryItem = new Label("Loading history...");

  /**
   * Contacts scanned when building the invite list.
   */
  private Vector historyItems;

  /**
   * Create group chat instance.
   *
   * @param roster roster contact
   */
  public GroupChatScreen(final Contact roster) {
    // The room id doubles as the peer id given to the base screen.
    super(roster, roster.id);
    // appendMessage trims history starting at row 1, so row 0 of the message list is never removed
    // by the row limit.
    trimIndex = 1;
    createMenuItems();
    // A room missing from the roster gets an add-contact action, placed just ahead of anchorItem
    // in the overlay.
    if (Bootstrap.instance().getRoster().getContact(roster.id) == null) {
      overlay.insert(overlay.indexOf(anchorItem),
                     addContactCommand);
    }
    setTitle(strings.get(212) + " " + contact.getName());

    final MenuList backPopup = new MenuList("");
    final Label backCancel =
        new Label(strings.get(1));
    backPopup.append(backCancel);

    // Occupant list screen; its only popup action is cancel.
    occupantScreen = new OccupantScreen(this, backCancel);
    occupantScreen.setOverlay(backPopup);
    occupantScreen.setTitle(strings.get(909));

    occupantList = new UIPanel(false, true);
    occupantScreen.append(occupantList);

    final MenuList invitePopup = new MenuList("");
    final Label inviteCancel =
        new Label(strings.get(1));
    invitePopup.append(inviteCancel);
    final Label inviteSubmit =
        new Label(strings.get(105));
    invitePopup.append(inviteSubmit);
    // Invite screen, with cancel and submit actions that InviteScreen matches by identity.
    inviteScreen = new InviteScreen(this, inviteCancel, inviteSubmit);
    inviteScreen.setOverlay(invitePopup);
    inviteScreen.setTitle(strings.get(105));

    inviteList = new UIPanel(false, true);
    inviteScreen.append(inviteList);

    invitesCommand.setText(strings.get(105));
    // Selects the next-to-last row, e.g. with 5 rows it selects index 3.
    messageList.setSelectedIndex(messageList.getChildren().size() - 2);
    messageList.setDirty(true);

    ((Label) headerBar.getChild(0)).setText(
        strings.get(907) + ": "
        + ((Room) contact).title);

    // An empty message with an empty body is sent as a request, and its result comes back to this
    // screen as a ResultListener.
    final ElementPattern message = new ElementPattern("message", null, null);
    message.child = new ElementPattern("body", null, null);

    // Any earlier request is cancelled first, so at most one request is tracked in notifier.
    if (notifier != null) {
      notifier.cancel();
      notifier = null;
    }
    if (notifier == null) {
      notifier = Bootstrap.instance().getConnection().subscribe(message, this,
          false);
    }
  }

  /**
   * Construct and add commands.
   */
  final void createMenuItems() {
    super.createMenuItems();
    // The room actions are in the overlay on every layout.
    overlay.append(invitesCommand);
    overlay.append(occupantsCommand);
    overlay.append(leaveCommand);
    overlay.append(createRoomCommand);
  }

  /**
   * Build pending invites dialog list.
   */
  private void loadInvites() {
    // inviteList and pendingInvites are cleared and filled together, so row i of the list always
    // matches element i of the vector. InviteScreen looks up invitations by row position
    // and relies on this.
    inviteList.clear();
    pendingInvites.removeAllElements();
    historyItems = RosterScreen.getContacts();
    for (final Enumeration i = historyItems.elements(); i.hasMoreElements();) {
      final Contact element = (Contact) i.nextElement();
      // Skips contacts of type Room, the same type this screen's own contact is cast to.
      if (element instanceof Room) {
        continue;
      }
      final String roomJid = element.getName();
      final Presence[] presences = element.getPresences();
      if (presences != null) {
        // A contact with one group presence gets a row with its name only. With several presences,
        // each group presence gets its own row with the sender appended, so the rows can be told
        // apart. Null or empty presences add no row.
        if (presences.length == 1 && RosterScreen.canJoinRooms(presences[0])) {
          final CheckItem invitee = new CheckItem(roomJid);
          invitee.setFocusable(true);
          inviteList.addItem(invitee);
          pendingInvites.addElement(presences[0]);
        } else if (presences.length >= 2) {
          for (int j = 0; j < presences.length; j++) {
            if (RosterScreen.canJoinRooms(presences[j])) {
              final CheckItem invitee =
                  new CheckItem(roomJid + " " + Chat.unescape(presences[j].getAttribute("from")));
              invitee.setFocusable(true);
              inviteList.addItem(invitee);
              pendingInvites.addElement(presences[j]);
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public final boolean handleKey(final int keyCode) {
    if (subScreens.size() == 0 && !overlay.visible) {
      Display.getInstance().getGameAction(keyCode);
    }
    return super.handleKey(keyCode);
  }

  /**
   * Handle menu events.
   *
   * @param menu   parent menu
   * @param button selected button
   */
  public final void handleCommand(final MenuList menu,
                            final Widget button) {
    if (button == occupantsCommand) {
      GroupChatScreen screen = GroupChatScreen.this;
      // Rebuilds the occupant rows from the room's current presences. Each row is tagged with its
      // presence, and OccupantScreen reads that tag when a row is picked. Null presences leave
      // the list empty.
      screen.occupantList.clear();
      final Presence[] room = screen.contact.getPresences();

      for (int i = 0; room != null && i < room.length; i++) {
        final Presence presence = room[i];
        // The row shows the occupant's nick, the part after the room's address.
        final String jid =
            Device.decodeName(Chat.resource(presence.getAttribute("from")));
        final Label item = new Label(jid);
        item.setFocusable(true);
        item.tag = presence;
        screen.occupantList.addItem(item);
        item.setMinSize(42);
      }

      Display.getInstance().setCurrent(occupantScreen, this);

    } else if (button == profileCommand) {
      RosterScreen.getInstance();
      RosterScreen.openChat(contact.id, this);

    } else if (button == inviteCommand) {
      final String shortName = Chat.getLocalPart(contact.id);
      // The room's stored history is cleared before the form opens.
      Chat.clearHistory(contact.id);

      // compose invites
      final RoomForm form =
          new RoomForm(shortName, RoomFlags.CREATE | RoomFlags.INVITE);
      form.titleLabel.setText(strings.get(259));
      form.nameField.setText(Chat.escape(shortName));
      Display.getInstance().setCurrent(form, this);

    } else if (button == addContactCommand) {
      // The action is removed once used, so the room cannot be added twice from this screen.
      Bootstrap.instance().getRoster().setActive((Room) contact, true);
      overlay.remove(addContactCommand);
    } else if (button == sendCommand) {
      // set the room subject
      final String text = inputBox.getText();
      final Bootstrap bootstrap = Bootstrap.instance();
      if (text.length() == 0) {
        return;
      }
      if (menu != null) {
        // The button of the create-room form: creates the named room and joins it.
        inputBox.setText("");
        RoomForm.join(Chat.escape(text) + "@" + ChatConnection.CHAT_DOMAIN, true);
        return;
      }
      // Sends a groupchat message with the subject to the room, which posts its body to the
      // others, and shows it here. It returns early so the base class never sees the send action.
      final Message message = new Message(contact.id,
                                          "groupchat");
      final Element body = message.addChildElement(null, "subject");
      body.setTextContent(text);
      message.setBody(text);
      bootstrap.send(message);
      contact.deliver(contact.id, message);
      inputBox.setText("");
      return;

    } else if (button == createRoomCommand) {
      final MenuList group =
          Layout.createMenu(strings.get(921), 10, 20, availableWidth - 20,
              inputBox);

      // Generated room name: own id with '@' turned into '_', plus a counter. For example, "a@b"
      // with counter 3 gives "a_b3". The counter is static, so it keeps counting across screens
      // for the life of the process.
      inputBox.setText(Bootstrap.instance().getSelf().id.replace('@', '_') + roomIndex);
      roomIndex++;
      group.append(Layout.wrap(sendCommand, 100));
      group.setDirty(true);
      group.select(group.indexOf(inputBox));

      addSubScreen(group);
      return;

    } else if (button == invitesCommand) {
      // The message list loses focus so keys go to the invite screen.
      messageList.setFocused(false);
      messageList.setDirty(true);
      final GroupChatScreen screen = GroupChatScreen.this;
      loadInvites();
      Display.getInstance().setCurrent(screen.inviteScreen, screen);
      return;

    } else if (button == leaveCommand) {
      // Leaving sends unavailable presence and clears the roster presence. It then drops the
      // room's occupant list, so a later join starts empty and shows join notices again.
      final Presence presence =
          new Presence(contact.id, "unavailable", null, null,
              1);
      final Bootstrap bootstrap = Bootstrap.instance();
      bootstrap.send(presence);
      Contact me = bootstrap.getRoster().find(contact.id);
      me.presence = null;
      RosterScreen.getInstance().setPresence(me, 2);
      closeChat();
      occupantsByRoom.remove(contact.id);

    } else if (button == backCommand) {
      // Returns after repainting so the base handler runs only once for back.
      super.handleCommand(menu, button);
      requestRepaint();
      return;
    }

    // Browse, profile, add-contact and leave also reach the base handler.
    super.handleCommand(menu, button);
  }


  /**
   * Whether any session of the room holds messages.
   *
   * @return <tt>true</tt> if has messages
   */
  final boolean hasUnread() {
    // Each session is an Object[] whose element 1 is the message Vector. The result is false when
    // there are no sessions.
    final Enumeration i = contact.getConversations().elements();
    while (i.hasMoreElements()) {
      final Vector messages = (Vector)((Object[]) i.nextElement())[1];

      if (messages.size() > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Accept messages from peer.
   *
   * @param stanza message
   * @return <tt>false</tt> if not from peer
   */
  final boolean isFromPeer(final Element stanza) {
    // The sender's bare address (the room, without the nick) is compared with peerJid.
    return Chat.bare(stanza.getAttribute("from")).equals(peerJid);
  }

  /**
   * Whether the room id is the peer.
   *
   * @return <tt>false</tt> if not from peer
   */
  final boolean isCurrentJid() {
    return super.isPeerJid(contact.id);
  }

  /**
   * Accept messages from peer.
   *
   * @param from sender domain
   * @return <tt>false</tt> if not from peer
   */
  final boolean isPeerJid(final String from) {
    return super.isPeerJid(from);
  }

  /**
   * Refresh the peer avatar.
   */
  final void refreshAvatar() {
    final Bitmap bitmap = ContactItem.pickIcon(contact, peerJid,
        contact.getPresenceIndex());
    avatarView.setIcon(bitmap);
  }

  /**
   * Open the room details.
   */
  protected final void openDetails() {
    Display.showDialog(new DetailsScreen(this, (Room)contact).content);
  }

  /**
   * Occupant JIDs per room id. The table is static, so all chat screens share it.
   */
  static Hashtable occupantsByRoom = new Hashtable();

  static void handlePresence(final Room room, final Element stanza,
                             final String type) {
    final String from = stanza.getAttribute("from");
    boolean update;
    // A presence with no type means the occupant is available.
    final boolean unavailable = "unavailable".equals(type);
    final Message message = new Message(room.id, "headline");
    message.setAttribute("from", from);

    String body = null;

    if (type == null) {
      update = true;
      // An arrival gives a notice only the first time that JID is listed in the room.
      if (!occupantsByRoom.containsKey(room.id)) {
        occupantsByRoom.put(room.id, new Vector());
      }
      final Vector occupants = (Vector) occupantsByRoom.get(room.id);
      if (occupants.contains(from)) {
        // already listed, no notice
        update = false;
      } else {
        occupants.addElement(from);
      }
      body = strings.get(913) + " ";

    } else if (unavailable) {
      update = true;
      // A departure always gives a notice, even if the JID was never listed.
      if (!occupantsByRoom.containsKey(room.id)) {
        occupantsByRoom.put(room.id, new Vector());
      }
      final Vector occupants = (Vector) occupantsByRoom.get(room.id);
      occupants.removeElement(from);
      body = strings.get(912) + " ";

    } else {
      // Any other presence type changes nothing and shows no notice.
      update = false;
    }

    if (update == true) {
      // show the arrival or departure notice
      message.setBody(body);
      // The notice is a headline message from the occupant, delivered to the room under the
      // stanza's "to".
      room.deliver(stanza.getAttribute("to"), message);

      // refresh presence in roster
      final RosterScreen app = RosterScreen.getInstance();
      try {
        // Roster update, save and repaint run under the display lock, and any exception in them is
        // ignored.
        synchronized (Display.getLock()) {
          // update room presence
          app.updateContact(room, 0);
          app.save();

          // signal current screen
          final GroupChatScreen screen =
              (GroupChatScreen) RosterScreen.getChatMap().get(room.id);
          if (screen != null) {
            final Object current = Display.getInstance().getCurrent();

            if (current == screen) {
              screen.isCurrentJid();
            }

            screen.requestRepaint();
          }
        }

        return;
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Sends an invite addressed to alias, with a conference x element holding an invite to the same
   * alias.
   */
  static void sendInvite(final String from, final String alias) {
    final Message invite = new Message(alias, null);

    final Contact self = Bootstrap.instance().getSelf();
    final String name = self.getName();
    // Both ids drop the first character and end at their own '@', e.g. "xabc@host" gives target
    // "abc". An alias without '@' makes substring throw.
    final String target = alias.substring(1, alias.indexOf("@"));
    final String id = self.getFullJid().substring(1, self.getFullJid().indexOf("@"));

    final JsonObject parameters = new JsonObject();
    try {
      parameters.put("room", Device.decodeName(from));
      parameters.put("uid1", target);
      parameters.put("printableName", name);
      parameters.put("uid2", id);
      parameters.put("product", AppInfo.appName);
    } catch (JsonException ignored) {
    }
    // The JSON parameters go through HttpClient2.encodeText and are sent as the "r" query value in
    // the body.
    final String block = HttpClient2.encodeText(parameters.toString());
    invite.setBody(Bootstrap.baseUrl + "?r=" + block);
    final Element x = new Element(Defaults.CONFERENCE_NS, "x");
    invite.addChild(x);

    final Element invitee = new Element("", "invite");
    invitee.setAttribute("to", alias);
    x.addChild(invitee);

    Bootstrap.instance().send(invite);
    // The same invite without a body goes to the room, so the room service lets the invitee
    // find the room.
    final Message roomInvite = new Message(Chat.unescape(from), null);
    roomInvite.addChild(x);
    Bootstrap.instance().send(roomInvite);
  }

  /**
   * Paint an overlay.
   *
   * @param g graphics context
   */
  protected final void paintOverlay(final PaintContext g, final int width) {
    super.paintOverlay(g, width);
  }

  /**
   * Build a message container from a parsed history row.
   *
   * @return container
   */
  final ChatMessage buildMessage(final String[] args) {
    // Row layout: 1 body, 2 role, 3 type, 4 nick, 5 sender id, so args needs at least 6 entries.
    final int type;
    final String nick;
    final String body;

    nick = Device.decodeName(Chat.unescape(args[4]));
    // Type 1 marks a row whose sender id equals the escaped own userId. Such rows keep no nick.
    type =
        Chat.escape(Bootstrap.instance().userId).equals(args[5]) ? 1 : 0;
    // A null body becomes the text "null".
    body = "" + args[1];

    final ChatMessage message = new ChatMessage(body, (byte) type);
    if (type != 1) {
      message.nick = nick != null ? nick : "";
    }
    message.role = args[2];
    message.type = args[3];
    message.senderId = args[5];

    return message;
  }

  /**
   * {@inheritDoc}
   */
  protected final void loadAvatar(final Label label, final String nickname) {
    Bitmap bitmap = defaultAvatar;
    final Loader loader = Bootstrap.instance().getLoader();

    // The nickname is turned into a contact JID on a fixed chat host.
    String from = nickname + "@" + "chat.facebook.com";
    final Contact contact =
        Bootstrap.instance().getRoster().find(from);

    if (contact != null && contact.avatarKey != null) {
      // A cached avatar is decoded from the bytes at image[1]. Otherwise a load starts, and the
      // callback repaints the label when it arrives.
      final Object[] image = loader.lookup(contact.avatarKey);
      if (image != null) {
        final byte[] body = (byte[])image[1];
        bitmap = Bitmap.fromBytes(body, body.length);
      } else {
        loader.request(contact.id).addListener(new AvatarFetchCallback(this, loader,
                                                            contact, label, nickname));
      }
    } else if (contact == null) {
      Bootstrap bootstrap = Bootstrap.instance();
      Hashtable roster = bootstrap.getRoster().contacts;
      // An unknown sender gets a placeholder contact with subscription "none", added to the roster
      // so later calls find it. The fetch runs 10 ms later on the timer.
      final Contact newContact =
          new Contact(from, "", "none", null, from, null);
      roster.put(newContact.id, newContact);
      Display.getTimer().schedule(
          new AvatarLoadTask(this, nickname, newContact, label), 10L);
    }
    // The label always gets an icon, which stays the default avatar until a load finishes.
    label.setIcon(bitmap);
  }

  /**
   * {@inheritDoc}
   */
  protected final void appendMessage(final ChatMessage message) {
    // The loading row is removed once any message arrives.
    messageList.removeItem(loadHistoryItem);

    final String body = message.body;
    final String lines = formatSender(message) + body;

    // For every kind of message, the sender prefix plus body is shown in the status display.
    showStatus(statusDisplay, lines, overlay);

    if (message.type.equals("error")) {
      // lastMessageType is -2 when no separator is wanted, -1 after a notice or error, 0 after
      // incoming and 1 after outgoing. A separator goes before each message unless it is -2.
      if (lastMessageType != -2) {
        final GradientBar separator = new GradientBar();
        separator.startColor = 0xCCCCCC;
        separator.endColor = 0xCCCCCC;
        messageList.addItem(separator);
      }

      final Widget messageBox = new Label(lines);
      messageBox.setFocusable(true);
      messageBox.setForegroundColor(0xCC0000);
      messageBox.tag = message;
      messageList.addItem(messageBox);

      lastMessageType = -1;

    } else if (message.type.equals("headline")) {

      // notice message
      if (lastMessageType != -2) {
        final GradientBar separator = new GradientBar();
        separator.startColor = 0xCCCCCC;
        separator.endColor = 0xCCCCCC;
        messageList.addItem(separator);
      }
      final Label messageBox = new Label(lines);
      messageBox.setWrapping(true, availableWidth - 10);
      messageBox.setFocusable(true);
      messageBox.setForegroundColor(0x00CC00);
      messageBox.tag = message;
      messageList.addItem(messageBox);

      lastMessageType = -1;

    } else if (message.direction == 0) {
      MessageItem messageBox;

      // Consecutive incoming messages are grouped: no separator and no avatar row.
      if (lastMessageType == 0) {
        messageBox = new MessageItem(this, lines);
        messageBox.setWrapping(true, availableWidth - 10);
        messageBox.setFocusable(true);
        messageBox.tag = message;
        messageBox.setBackgroundColor(Layout.adjustColor(Theme.colorBackground, -10));

      } else {
        if (lastMessageType != -2) {
          final GradientBar separator = new GradientBar();
          separator.startColor = 0xCCCCCC;
          separator.endColor = 0xCCCCCC;
          messageList.addItem(separator);
        }

        if (SessionStore.getInstance().showAvatars) {
          statusLabel = new Label(message.nick);
          statusLabel.font = bodyFont;
          loadAvatar(statusLabel, message.senderId);
          messageList.addItem(statusLabel);
        }
        messageBox = new MessageItem(this, lines);
        messageBox.setWrapping(true, availableWidth - 10);
        messageBox.setFocusable(true);
        messageBox.tag = message;
        messageBox.setBackgroundColor(Layout.adjustColor(Theme.colorBackground, -10));
        if (!SessionStore.getInstance().showAvatars) {
          messageBox.alignment = Graphics.RIGHT;
        }
      }

      messageList.addItem(messageBox);
      messageBox.setRowStyle(rowStyle);

      lastMessageType = 0;

      // Only incoming messages are dispatched to messageEvent.
      EventBus.dispatch(messageEvent, new Object[]{contact.id, body});

    } else {
      // Consecutive outgoing messages are grouped the same way.
      if (lastMessageType == 1) {
        final MessageItem messageBox = new MessageItem(this, lines);
        messageBox.setWrapping(true, availableWidth - 10);
        messageBox.setFocusable(true);
        messageBox.setBackgroundColor(messageBox.bgColor);
        messageBox.tag = message;
        messageBox.setBackgroundColor(Layout.adjustColor(Theme.colorBackground, -10));
        messageList.addItem(messageBox);
        messageBox.setRowStyle(rowStyle);

      } else {
        if (lastMessageType != -2) {
          final GradientBar separator = new GradientBar();
          separator.startColor = 0xCCCCCC;
          separator.endColor = 0xCCCCCC;
          messageList.addItem(separator);
        }

        if (SessionStore.getInstance().showAvatars) {
          String name = ((Room) contact).getNickname();
          if (name == null || name.length() == 0) {
            name = Bootstrap.instance().nickname;
          } else {
            name = Device.decodeName(name);
          }

          statusLabel = new Label(selfAvatar, name);
          statusLabel.font = bodyFont;
          messageList.addItem(statusLabel);
        }
        final MessageItem messageBox = new MessageItem(this, lines);
        messageBox.setWrapping(true, availableWidth - 10);
        messageBox.setFocusable(true);
        messageBox.setBackgroundColor(messageBox.bgColor);
        messageBox.tag = message;
        messageBox.setBackgroundColor(Layout.adjustColor(Theme.colorBackground, -10));
        messageList.addItem(messageBox);
        messageBox.setRowStyle(rowStyle);
      }

      lastMessageType = 1;
    }

    // limit chat history
    while (messageList.getChildren().size() > maxRows) {
      // Each pass removes two rows at trimIndex. For example, with maxRows 50 and 52 rows, one
      // pass removes rows 1 and 2.
      messageList.removeItemAt(trimIndex);
      messageList.removeItemAt(trimIndex);
    }

    if (Display.getInstance().hasPointerMotionEvents()) {
      pointerEnabled = true;
    }
  }

  /**
   * Select and submit the top-level item.
   *
   * @param child contact or room
   */
  public final void onItemSelected(final Widget child) {
    super.onItemSelected(child);
  }

  /**
   * Format message text with sender and role.
   *
   * @param message message
   * @return text
   */
  final String formatSender(final ChatMessage message) {
    String lines = "";
    // nick and role must not be null. For example, nick "ann" and role "moderator" give "[ann
    // moderator] ", and both empty give "".
    final int nicknameLength = message.nick.length();
    final int roleLength = message.role.length();
    if (roleLength > 0 || nicknameLength > 0) {
      lines += "[";
      if (nicknameLength > 0) {
        lines += message.nick;
      }
      if (nicknameLength > 0 && roleLength > 0) {
        lines += " ";
      }
      if (roleLength > 0) {
        lines += message.role;
      }
      lines += "] ";
    }

    return lines;
  }

  /**
   * Show the loading history item.
   */
  public final void showLoadingItem() {
    // Adds the loading row; appendMessage removes it when a message arrives.
    messageList.addItem(loadHistoryItem);
    super.showLoadingItem();
  }

  /**
   * Get invites.
   * @param screen target
   * @return list
   */
  static Vector getPendingInvites(GroupChatScreen screen) {
    // Returns the screen's own vector, so callers' changes affect the screen.
    return screen.pendingInvites;
  }

  /**
   * Send invite notice.
   * @param screen target
   * @param from room
   * @param to invitee
   */
  static void notifyInvitee(GroupChatScreen screen, String from, String to) {
    final Message invitedMessage =
        new Message(from, "headline");
    // The notice appears to come from the room under the screen contact's own nickname.
    String notificationJid = from + "/" + ((Room) screen.contact).getNickname();
    invitedMessage.setAttribute("from", notificationJid);
    // The invitee must be in the roster, because its name is read directly.
    final Contact invitee = Bootstrap.instance().getRoster().find(to);
    invitedMessage.setBody(strings.get(258) + " " + invitee.getName());

    // notify the room of the invite
    screen.contact.deliver(notificationJid, invitedMessage);
  }

  /**
   * Get history items.
   * @param screen target
   * @return list
   */
  static Vector getHistoryItems(GroupChatScreen screen) {
    // Null until loadInvites has run.
    return screen.historyItems;
  }
}
