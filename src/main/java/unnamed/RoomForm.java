package unnamed;

/**
 * The form to open a room by name: Join joins the room (with CREATE it creates it first) and
 * shows its screen. Below the name, the rooms that the room service finds are listed; FIRE on one
 * joins it.
 */
public final class RoomForm extends MenuScreen implements ResultListener {
    private static final Strings strings = Strings.getInstance();
    Label titleLabel = new Label(strings.get(921));
    TextPrompt nameField;
    private final UIButton joinButton;
    private final Label joinItem;
    private final Label backItem = new Label(strings.get(1));
    private final UIPanel roomList = new UIPanel(false, true);
    private final int flags;

    /**
     * @param name  the room name the field starts with
     * @param flags RoomFlags
     */
    public RoomForm(String name, int flags) {
        this.flags = flags;
        String action = strings.get((flags & RoomFlags.CREATE) != 0 ? 908 : 250);
        setTitle(action);
        joinButton = new UIButton(action);
        joinItem = new Label(action);
        nameField = new TextPrompt("", name, 50, 0);
        append(titleLabel);
        append(nameField);
        append(Layout.wrap(joinButton, 75));
        append(roomList);
        select(1);
        MenuList menu = new MenuList("");
        menu.append(joinItem);
        menu.append(backItem);
        setOverlay(menu);
        if ((flags & RoomFlags.INVITE) == 0) {
            // room search: the reply comes back to handleStanza
            IqStanza iq = new IqStanza(ChatConnection.CHAT_DOMAIN, "get");
            iq.addChild(Namespaces.DISCO_ITEMS, "query");
            Bootstrap.instance().getConnection().subscribe(new ElementPattern("iq", new String[]{"id"},
                    new String[]{iq.getAttribute("id")}), this, true);
            Bootstrap.instance().send(iq);
        }
    }

    /**
     * The rooms found: one row each, named by the room and marked public or private.
     */
    public void handleStanza(Element result) {
        Element query = result.getChild(Namespaces.DISCO_ITEMS, "query");
        Element[] items = query != null ? query.getChildren(null, "item") : new Element[0];
        roomList.clear();
        for (int i = 0; i < items.length; i++) {
            String node = items[i].getAttribute("name");
            Room room = new Room(node + "@" + ChatConnection.CHAT_DOMAIN, "");
            room.name = Chat.unescape(node);
            room.status = "true".equals(items[i].getAttribute("private")) ? null : items[i].getAttribute("users");
            roomList.addItem(new FoundRoomItem(room));
        }
        setDirty(true);
        requestRepaint();
    }

    public void onItemActivated(Widget item) {
        if (item == joinButton) {
            onSubItemSelected(null, joinItem);
        } else if (item instanceof ContactItem) {
            Display.getInstance().closeScreen(this);
            join(((ContactItem) item).contact.id, false);
        }
    }

    public void onSubItemSelected(MenuList menu, Widget item) {
        if (item == joinItem && nameField.getText().length() > 0) {
            Display.getInstance().closeScreen(this);
            GroupChatScreen screen = join(Chat.escape(nameField.getText()) + "@" + ChatConnection.CHAT_DOMAIN,
                    (flags & RoomFlags.CREATE) != 0);
            if ((flags & RoomFlags.INVITE) != 0) screen.handleCommand(null, screen.invitesCommand);
        } else if (item == backItem) {
            Display.getInstance().closeScreen(this);
        } else if (menu == ContactItem.headerBar) {
            // the row menu of a found room
            onItemActivated(roomList.getTarget());
        }
    }

    /**
     * Joins the room as this user (creating it first when create is set) and shows its screen.
     */
    static GroupChatScreen join(String roomId, boolean create) {
        Bootstrap session = Bootstrap.instance();
        Contact room = session.getRoster().find(roomId);
        if (!(room instanceof Room)) {
            room = new Room(roomId, "");
            room.name = Chat.unescape(Chat.getLocalPart(roomId));
            session.getRoster().contacts.put(roomId, room);
        }
        room.resourceName = session.nickname;
        // The join brings the room's last messages and its occupants again, so the ones kept from
        // before are dropped.
        Chat.clearHistory(roomId);
        GroupChatScreen.occupantsByRoom.remove(roomId);
        Presence join = new Presence(roomId + "/" + session.nickname, null, null, null, 0);
        Element x = join.addChild(Namespaces.MUC, "x");
        if (create) x.addChild(null, "create");
        session.send(join);
        RosterScreen.getInstance().showChat(roomId);
        return (GroupChatScreen) RosterScreen.getChatMap().get(roomId);
    }
}
