package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The roster screen: rows in their groups, presence and status text on the rows, group order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest {
    /**
     * The Display's lock, held around every read or change of widgets and roster state in these
     * tests.
     */
    private static final Object LOCK = Display.getLock();

    /**
     * Gives null while the group does not exist yet, so waitFor loops can poll it; otherwise the
     * group's getPanel result for the contact found by id.
     */
    private static ContactItem row(String group, String id) {
        synchronized (LOCK) {
            RosterGroup g = (RosterGroup) ItemGroup.groupsByName.get(group);
            return g == null ? null : g.getPanel(Bootstrap.instance().getRoster().find(id));
        }
    }

    /** A contact added to the roster by hand, as the session does. */
    private static Contact contact(String id, String[] groups) {
        Contact c = new Contact(id, null, "both", groups, id, null);
        c.active = true;
        // Put in the roster's map first, so lookups by id (as in row) find this same object;
        // updateContact then builds its rows in the screen.
        Bootstrap.instance().getRoster().contacts.put(id, c);
        RosterScreen.getInstance().updateContact(c, 0);
        return c;
    }

    /** The row's second line: pending icon (if any), presence icon, SMS icon (if any), text. */
    private static Vector line(ContactItem row) {
        // Child 1 of the row, then its child 1, holds the second line's widgets; the tests take
        // element 0 as the presence icon and the last element as the text.
        return ((Group) ((Group) row.getChild(1)).getChild(1)).getChildren();
    }

    private static Vector savedOrder() {
        Vector names = new Vector();
        // Parses what SessionConfig stored under groupsKey and lists each group's name in stored
        // order, to compare with the headers on screen.
        Element[] groups = XmlWriter.parse(SessionConfig.getInstance().load(SessionConfig.groupsKey.getBytes()))
                .getChildren(null, "group");
        for (int i = 0; i < groups.length; i++) names.addElement(groups[i].getChild(null, "name").getText());
        return names;
    }

    /** Bob logged in at the resource by a small client of his own (his key from keys.txt), available. */
    private static Socket bobAt(String resource) throws Exception {
        Socket s = new Socket("127.0.0.1", 5222);
        String open = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        // SASL PLAIN payload: user and key after NUL separators (empty authorization id),
        // Base64-encoded.
        String plain = Base64.getEncoder().encodeToString("\0bob\0bobkey0123456789".getBytes());
        // Everything is written at once without waiting for replies: stream open, auth, the
        // restarted stream that SASL requires after success, a bind to the given resource, then
        // initial presence; the server's answers stay unread in the socket.
        s.getOutputStream().write((open + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>" + open
                + "<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource + "</resource></bind></iq><presence/>").getBytes());
        return s;
    }

    private static void key(int gameAction) {
        Display d = Display.getInstance();
        // Maps a game action such as Canvas.DOWN to the device's key code and presses it, as the
        // keypad would.
        d.keyPressed(d.getKeyCode(gameAction));
    }

    @Test
    public void a_theServersRosterFillsTheGroups() throws Exception {
        App.login();
        // Waits up to 5000 ms until the server's roster has made rows for bob in Friends, carol in
        // Work and dave in the ungrouped group.
        App.waitFor(() -> row("Friends", "bob@chat.facebook.com") != null && row("Work", "carol@chat.facebook.com") != null
                && row(ItemGroup.ungroupedName, "dave@chat.facebook.com") != null, 5000);
        RosterScreen roster = RosterScreen.getInstance();
        synchronized (LOCK) {
            // an opened group shows its rows right below its header, where keys reach them
            ContactItem bob = row("Friends", "bob@chat.facebook.com");
            RosterScreen.selectContact(roster, bob.contact);
            assertSame(ItemGroup.groupsByName.get("Friends"), roster.rosterList.expandedItem);
            assertSame(bob, roster.rosterList.getTarget());
            assertTrue(roster.rosterList.getChildren().contains(bob));
        }
    }

    @Test
    public void b_aPresenceReachesTheRowsIcon() throws Exception {
        App.login();
        // erin is in two groups, so she has two rows, and both must follow one presence.
        Contact erin = contact("erin@chat.facebook.com", new String[] {"Friends", "Work"});
        Presence away = new Presence();
        // A full JID with resource phone; the show child marks that resource away.
        away.setAttribute("from", "erin@chat.facebook.com/phone");
        away.addChild(null, "show", "away");
        erin.setPresence(away);
        RosterScreen.getInstance().updateContact(erin, 0);
        // The icon pickIcon gives for erin with 3 is the one each row's first second-line widget
        // must hold.
        Bitmap awayIcon = ContactItem.pickIcon(erin, null, 3);
        assertSame(awayIcon, ((Label) line(row("Friends", erin.id)).elementAt(0)).icon);
        assertSame(awayIcon, ((Label) line(row("Work", erin.id)).elementAt(0)).icon);
    }

    @Test
    public void c_statusTextReachesEveryRowOfTheContact() throws Exception {
        App.login();
        // The text arrives as an event bus message carrying the bare JID and the text, not as a
        // presence, and must reach both of erin's rows.
        EventBus.dispatch(ChatScreen.STATUS_TEXT, new Object[] {"erin@chat.facebook.com", "Gone fishing"});
        assertEquals("Gone fishing", ((Label) line(row("Friends", "erin@chat.facebook.com")).lastElement()).text);
        assertEquals("Gone fishing", ((Label) line(row("Work", "erin@chat.facebook.com")).lastElement()).text);
    }

    @Test
    public void d_aContactLeavingAGroupLosesItsRowThere() throws Exception {
        App.login();
        Contact erin = Bootstrap.instance().getRoster().find("erin@chat.facebook.com");
        // Replacing the groups and calling updateContact must drop the Friends row and keep the
        // Work row.
        erin.groups = new String[] {"Work"};
        RosterScreen.getInstance().updateContact(erin, 0);
        assertNull(row("Friends", erin.id));
        assertTrue(row("Work", erin.id) != null);
    }

    @Test
    public void e_newGroupsGoBeforeTheUngroupedOneAndTheOrderIsSaved() throws Exception {
        App.login();
        // fred's group Zeta does not exist yet, so adding him creates a new header.
        contact("fred@chat.facebook.com", new String[] {"Zeta"});
        Widget[] headers = RosterScreen.getInstance().rosterList.getItems();
        Vector shown = new Vector();
        for (int i = 0; i < headers.length; i++) shown.addElement(((ItemGroup) headers[i]).groupName);
        assertEquals(ItemGroup.ungroupedName, shown.lastElement());
        // Zeta sits right before the ungrouped header, which stays last; the saved order equals
        // the header order on screen.
        assertEquals(shown.indexOf("Zeta") + 1, shown.indexOf(ItemGroup.ungroupedName));
        assertEquals(shown, savedOrder());
    }

    @Test
    public void f_aGroupMovedDownStaysThereAfterItIsDropped() throws Exception {
        App.login();
        RosterScreen roster = RosterScreen.getInstance();
        ItemGroup zeta = (ItemGroup) ItemGroup.groupsByName.get("Zeta");
        synchronized (LOCK) {
            Display.getInstance().showScreen(roster, null);
            zeta.expand();
        }
        // With Zeta expanded on the shown roster, DOWN then FIRE is expected to move it below the
        // ungrouped group, making it the last header and the entry after that group in the saved
        // order.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        Widget[] headers = roster.rosterList.getItems();
        assertSame(zeta, headers[headers.length - 1]);
        Vector saved = savedOrder();
        assertEquals("Zeta", saved.elementAt(saved.indexOf(ItemGroup.ungroupedName) + 1));
    }

    @Test
    public void g_fireOnARowThenChatOpensItsChat() throws Exception {
        App.login();
        RosterScreen roster = RosterScreen.getInstance();
        Contact gina = contact("gina@chat.facebook.com", new String[] {"Friends"});
        // Waits until the roster has a graphics context before it is shown and keys are sent.
        App.waitFor(() -> roster.getGraphics() != null, 5000);
        synchronized (LOCK) {
            Display.getInstance().showScreen(roster, null);
            RosterScreen.selectContact(roster, gina);
        }
        // The first FIRE opens the row's chatView sub-menu with Chat as target; the second
        // activates Chat.
        key(Canvas.FIRE);
        assertTrue(roster.containsSubScreen(ContactItem.chatView));
        assertSame(ContactItem.labelChat, ContactItem.chatView.getTarget());
        key(Canvas.FIRE);
        assertTrue(App.screen() instanceof ChatScreen);
        // The chat screen is kept in the chat map under the bare id, and gina becomes the roster's
        // current contact.
        assertSame(App.screen(), RosterScreen.getChatMap().get(gina.id));
        assertSame(gina, roster.getContact());
        // Closing the chat must return to the roster.
        Display.getInstance().closeScreen(App.screen());
        assertSame(roster, App.screen());
    }

    @Test
    public void h_bobAtTwoResourcesGivesHisRowTwoResources() throws Exception {
        App.login();
        // Two sessions for bob at different resources; try-with-resources closes both sockets at
        // the end.
        try (Socket home = bobAt("home"); Socket work = bobAt("work")) {
            ContactItem bob = row("Friends", "bob@chat.facebook.com");
            App.waitFor(() -> bob.contact.findPresence("bob@chat.facebook.com/home") != null && bob.contact.findPresence("bob@chat.facebook.com/work") != null, 5000);
            // Each resource keeps its own presence on the one contact, so there are exactly two.
            assertEquals(2, bob.contact.getPresences().length);
        }
    }

    @Test
    public void i_theGatewayRowLogsInAndOutAndItsIconFollowsTheGatewaysAnswer() throws Exception {
        App.login();
        RosterScreen roster = RosterScreen.getInstance();
        App.waitFor(() -> row(ItemGroup.ungroupedName, "sms.chat.facebook.com") != null, 5000);
        ContactItem sms = row(ItemGroup.ungroupedName, "sms.chat.facebook.com");
        // The icon pickIcon gives for (null, null, 5) is the offline icon the row is compared
        // against.
        Bitmap offline = ContactItem.pickIcon(null, null, 5);
        synchronized (LOCK) {
            Display.getInstance().showScreen(roster, null);
            RosterScreen.selectContact(roster, sms.contact);
        }
        // FIRE opens the row's menu and DOWN moves to its second entry, which the next FIRE
        // activates.
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.FIRE);   // log in
        // Logged in once a presence exists and the row's icon is no longer the offline one.
        App.waitFor(() -> sms.contact.getPresences() != null && ((Label) line(sms).elementAt(0)).icon != offline, 5000);
        // Logging out takes the entry two places below the first one.
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);   // log out
        App.waitFor(() -> sms.contact.getPresences() == null && ((Label) line(sms).elementAt(0)).icon == offline, 5000);
    }

    @Test
    public void j_aDragScrollsARosterLongerThanTheScreen() throws Exception {
        App.login();
        Display d = Display.getInstance();
        RosterScreen roster = RosterScreen.getInstance();
        // Eight contacts in Long make the expanded list taller than the screen so it can scroll.
        for (int i = 0; i < 8; i++) contact("long" + i + "@chat.facebook.com", new String[] {"Long"});
        synchronized (LOCK) {
            d.showScreen(roster, null);
            ((ItemGroup) ItemGroup.groupsByName.get("Long")).expand();
        }
        // One paint into an off-screen image lays the roster out before pointer events arrive.
        d.paint(Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
        // Pressing at y=150 and dragging to y=110 moves the content up by 150 - 110 = 40, so
        // scrollOffset becomes -40.
        d.pointerPressed(20, 150);
        d.pointerDragged(20, 110);
        assertEquals(-40, roster.scrollOffset);
        // Dragging down to y=400 would push the offset above 0, but it stays at 0, so scrolling
        // stops at the top.
        d.pointerDragged(20, 400);
        assertEquals(0, roster.scrollOffset);
    }

    @Test
    public void k_theChatEntryOfAResourceAddressesTheChatToIt() throws Exception {
        App.login();
        RosterScreen roster = RosterScreen.getInstance();
        try (Socket phone = bobAt("phone"); Socket laptop = bobAt("laptop")) {
            ContactItem bob = row("Friends", "bob@chat.facebook.com");
            App.waitFor(() -> bob.contact.findPresence("bob@chat.facebook.com/laptop") != null && bob.contact.findPresence("bob@chat.facebook.com/phone") != null, 5000);
            // For each of bob's two presences, the entry right after the one tagged with that
            // resource's full JID is its Chat entry; selecting it must open a chat whose peerJid
            // is that full JID.
            for (int pick = 0; pick < 2; pick++) {
                synchronized (LOCK) {
                    Display.getInstance().showScreen(roster, null);
                    RosterScreen.selectContact(roster, bob.contact);
                    bob.rebuildItems();
                    // the Chat entry under the pick's resource row
                    Vector entries = ContactItem.chatView.getChildren();
                    String resource = bob.contact.getPresences()[pick].getAttribute("from");
                    for (int i = 0; i < entries.size(); i++) {
                        if (resource.equals(((Widget) entries.elementAt(i)).tag)) roster.onSubItemSelected(ContactItem.chatView, (Widget) entries.elementAt(i + 1));
                    }
                    assertEquals(resource, ((ChatScreen) App.screen()).peerJid);
                }
            }
            // After the loop the shown screen is the chat opened for the second presence.
            ChatScreen chat = (ChatScreen) App.screen();
            synchronized (LOCK) {
                chat.inputBox.setText("hello second");
                chat.onItemActivated(chat.sendCommand);
            }
            // The socket of whichever resource that chat addresses must receive the message.
            Socket second = chat.peerJid.endsWith("/laptop") ? laptop : phone;
            // A 5000 ms read timeout makes the test fail with an exception instead of hanging when
            // the message never arrives.
            second.setSoTimeout(5000);
            StringBuffer got = new StringBuffer();
            byte[] buf = new byte[4096];
            while (got.indexOf("hello second") < 0) got.append(new String(buf, 0, second.getInputStream().read(buf)));
            synchronized (LOCK) {
                Display.getInstance().closeScreen(chat);
            }
        }
    }

    @Test
    public void l_aContactsStatusIsThatOfItsMostAvailableResourceLeft() throws Exception {
        App.login();
        App.waitFor(() -> row("Friends", "bob@chat.facebook.com") != null, 5000);
        Contact dave = contact("dave@chat.facebook.com", new String[] {"Friends"});
        // Each step is resource, show (or unavailable) and status; the next array is dave's
        // expected status after each step: Chat stays while laptop is away with Out, stays after
        // laptop leaves, and is empty once phone leaves too.
        String[][] presences = {{"phone", null, "Chat"}, {"laptop", "away", "Out"}, {"laptop", "unavailable", null}, {"phone", "unavailable", null}};
        String[] status = {"Chat", "Chat", "Chat", ""};
        for (int i = 0; i < presences.length; i++) {
            Presence p = new Presence();
            p.setAttribute("from", dave.id + "/" + presences[i][0]);
            if ("unavailable".equals(presences[i][1])) p.setAttribute("type", "unavailable");
            else if (presences[i][1] != null) p.addChild(null, "show", presences[i][1]);
            if (presences[i][2] != null) p.addChild(null, "status", presences[i][2]);
            synchronized (LOCK) {
                // Handled through Bootstrap as a presence from the server would be.
                Bootstrap.instance().handle(p);
            }
            assertEquals(status[i], dave.status);
            // The row text is checked for the first three steps only; after the last, with no
            // resource left, only the contact's status is checked.
            if (i < 3) assertEquals(status[i], ((Label) line(row("Friends", dave.id)).lastElement()).text);
        }
    }

    @Test
    public void m_theFavoritesGroupOfARosterPushGoesFirst() throws Exception {
        App.login();
        synchronized (LOCK) {
            // A roster push (iq set) putting hank in the group named by string 735 of Strings.
            Bootstrap.instance().processRoster(XmlWriter.parse(("<iq type='set'><query xmlns='jabber:iq:roster'><item jid='hank@chat.facebook.com'"
                    + " subscription='both'><group>" + Strings.getInstance().get(735) + "</group></item></query></iq>").getBytes()));
        }
        // That group's header must come first.
        assertEquals(Strings.getInstance().get(735), ((ItemGroup) RosterScreen.getInstance().rosterList.getItems()[0]).groupName);
    }
}
