package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import weltano.LampiroFB;

/**
 * The roster screen: the roster groups (ItemGroup headers) with a ContactItem row for each contact,
 * and the chat screens opened from it. FIRE on a row, or its Options menu, opens the row menu;
 * the right soft key exits.
 */
public final class RosterScreen extends MenuScreen implements EventListener {
    private static RosterScreen instance;
    private Subscription numberAdded;
    private static Strings strings = Strings.getInstance();
    /**
     * The open chat screens by contact id.
     */
    private static Hashtable chatMap = new Hashtable();
    CollapsibleList rosterList = new RosterList();
    TextPrompt inputField = new TextPrompt("", "", 100, 0);
    /**
     * The rows whose chats were opened, latest on top.
     */
    Stack history = new Stack();
    private Contact contact;
    private Label exitLabel = new Label(strings.get(6));
    private Label joinRoomLabel = new Label(strings.get(250));
    private Label createRoomLabel = new Label(strings.get(908));

    private RosterScreen() {
        setTitle(strings.get(77));
        add(rosterList);
        select(0);
        MenuList menu = new MenuList("");
        menu.add(joinRoomLabel);
        menu.add(createRoomLabel);
        menu.add(exitLabel);
        setOverlay(menu);
    }

    public static RosterScreen getInstance() {
        if (instance == null) instance = new RosterScreen();
        return instance;
    }

    /**
     * The roster screen adds no keys to the login screen.
     */
    static boolean handleKey(int keyCode, RegisterScreen screen) {
        return false;
    }

    public static Hashtable getChatMap() {
        return chatMap;
    }

    /**
     * A new vector of the roster's contacts, so callers may empty it.
     */
    public static Vector getContacts() {
        Vector contacts = new Vector();
        for (Enumeration e = Bootstrap.instance().getRoster().contacts.elements(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            if (c.active) contacts.addElement(c);
        }
        return contacts;
    }

    /**
     * Row menus show no entries for details: no setting turns them on.
     */
    public static boolean isDetailed() {
        return false;
    }


    /**
     * Rooms run on the app's own room service, so only the app's phone clients can join one.
     */
    public static boolean canJoinRooms(Presence p) {
        return p.kind == 1;
    }

    /**
     * Offline contacts are always shown: the roster has no setting to hide them.
     */
    public boolean isShowingAll() {
        return true;
    }

    static Bootstrap getSession(RosterScreen display) {
        return Bootstrap.instance();
    }

    /**
     * Opens the group of the contact's first row and selects the row.
     */
    static void selectContact(RosterScreen display, Contact c) {
        for (Enumeration e = ItemGroup.groupsByName.elements(); e.hasMoreElements();) {
            Object g = e.nextElement();
            ContactItem row = g instanceof RosterGroup ? ((RosterGroup) g).getPanel(c) : null;
            if (row != null) {
                if (display.rosterList.expandedItem != g) display.rosterList.setExpanded((Widget) g);
                display.rosterList.selectChild(row);
                return;
            }
        }
    }

    /**
     * Shows the contact's row, as it is now, in each of its groups (or the ungrouped group, which
     * comes last), and takes it out of the others. The session calls this from its own thread.
     */
    public void updateContact(Contact c, int reason) {
        synchronized (Display.getLock()) {
            if (c.active) {
                if (c.groups.length == 0) ItemGroup.getOrCreateGroup(Keys.noGroup, rosterList, true, 2);
                for (int i = 0; i < c.groups.length; i++) ItemGroup.getGroup(c.groups[i], rosterList, true);
            }
            Vector groups = new Vector();
            for (Enumeration e = ItemGroup.groupsByName.elements(); e.hasMoreElements();) {
                groups.addElement(e.nextElement());
            }
            for (int i = 0; i < groups.size(); i++) {
                if (groups.elementAt(i) instanceof RosterGroup) ((RosterGroup) groups.elementAt(i)).refresh(c);
            }
            requestRepaint();
        }
    }

    public void setPresence(Contact c, int reason) {
        if (c.presence == null) c.clearPresences();
        updateContact(c, reason);
    }

    /**
     * Keeps the group order for the next start.
     */
    public void save() {
        ItemGroup.saveGroupOrder();
    }

    /**
     * Puts the contact in the roster, so that its chat can be opened.
     */
    public void addToRoster(Contact c, Object unused) {
        c.active = true;
        Bootstrap.instance().getRoster().contacts.put(c.id, c);
        updateContact(c, 0);
    }

    /**
     * The contact whose chat is open, or was opened last.
     */
    public Contact getContact() {
        return contact;
    }

    public void showChat(String address) {
        showChat(address, this);
    }

    static void openChat(String id, GroupChatScreen from) {
        getInstance().showChat(id, from);
    }

    /**
     * Shows the chat screen of the address's contact, made the first time and addressed to a
     * resource given; closing it goes back to parent.
     */
    private void showChat(String address, MenuScreen parent) {
        Contact c = Bootstrap.instance().getRoster().find(address);
        if (c == null) return;
        contact = c;
        ChatScreen screen = (ChatScreen) chatMap.get(c.id);
        if (screen == null) {
            screen = c instanceof Room ? new GroupChatScreen((Room) c) : new ChatScreen(c, address);
            chatMap.put(c.id, screen);
        } else if (!(c instanceof Room) && address.indexOf('/') > 0) {
            // an open chat goes to the resource picked
            screen.peerJid = address;
        }
        Display.getInstance().showScreen(screen, parent);
    }

    static void showPreviousChat(ChatScreen current) {
        showChatAt(current, -1);
    }

    static void showNextChat(ChatScreen current) {
        showChatAt(current, 1);
    }

    /**
     * Shows the open chat step places from current in getChatMap order, or the roster when there
     * is none there.
     */
    private static void showChatAt(ChatScreen current, int step) {
        Vector ids = new Vector();
        int at = -1;
        for (Enumeration e = chatMap.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (chatMap.get(id) == current) at = ids.size();
            ids.addElement(id);
        }
        RosterScreen roster = getInstance();
        int i = at + step;
        if (at >= 0 && i >= 0 && i < ids.size()) {
            roster.contact = Bootstrap.instance().getRoster().find((String) ids.elementAt(i));
            Display.getInstance().showScreen((MenuScreen) chatMap.get(ids.elementAt(i)), roster);
        } else {
            Display.getInstance().showScreen(roster, null);
        }
    }

    /**
     * FIRE on a row opens its menu (ContactItem.rebuildItems).
     */
    public void onItemActivated(Widget item) {
        if (item instanceof ContactItem) ((ContactItem) item).rebuildItems();
    }

    /**
     * A phone number was attached to the contact with the id data.
     */
    public void onEvent(String type, Object data) {
        updateContact(Bootstrap.instance().getRoster().find((String) data), 0);
    }

    public void onSubItemSelected(MenuList menu, Widget item) {
        Widget target = rosterList.getTarget();
        if (item == exitLabel) {
            LampiroFB.quit();
        } else if (item == joinRoomLabel || item == createRoomLabel) {
            Display.getInstance().showScreen(new RoomForm("", item == createRoomLabel ? RoomFlags.CREATE : 0), this);
        } else if (item == ContactItem.headerTitle) {
            // the Options menu of a row, on devices without pointer
            onItemActivated(target);
        } else if (item == ItemGroup.titleField) {
            if (target instanceof ItemGroup) ((ItemGroup) target).createTitleField();
        } else if (item == ItemGroup.titleLabel) {
            if (target instanceof ItemGroup) ((ItemGroup) target).expand();
        } else if (menu == ContactItem.chatView && target instanceof ContactItem) {
            removeSubScreen(menu);
            ContactItem row = (ContactItem) target;
            Widget entry = ContactItem.findRowItem(item, menu);
            if (entry == null) entry = item;
            if (entry == ContactItem.labelChat) {
                row.openChat();
            } else if (entry == TransportItem.labelLogIn || entry == TransportItem.labelLogOut) {
                // log in to the gateway, or out of it
                Bootstrap.instance().send(new Presence((String) menu.tag,
                        entry == TransportItem.labelLogOut ? "unavailable" : null, null, null, 0));
            } else if (entry == ContactItem.addNumberLabel) {
                // Add phone number: the picker stores it, then the row shows the SMS icon
                if (numberAdded != null) numberAdded.cancel();
                numberAdded = EventBus.subscribe(new ElementPattern(ContactPicker.addContactKey, null, null), this);
                new ContactPicker(AccountStore.getInstance().lookup(row.contact.id), row.contact.id).show();
            } else if (entry == ContactItem.sendSmsLabel) {
                // Send SMS to the stored number
                LampiroFB.instance.openUrl("sms:" + AccountStore.getInstance().lookup(row.contact.id));
            }
        }
    }
}
