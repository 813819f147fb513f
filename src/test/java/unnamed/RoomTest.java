/*
 * Drives group chat end to end. alice acts through the app's screens while holding
 * Display.getLock(). bob is a plain HTTP client of the room service on App.standIns.httpPort and
 * is identified by a fixed cookie. Tests run in name order and share one login and the server's
 * rooms: @Before logs in only when there is no self yet and drains bob's event queue, and @After
 * closes screens back to the roster. waitFor polls row text or bob's events until an expected
 * string appears. Tests i to p also call parsing, presence notices, the pending queue, iq replies
 * and list trimming directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Group chat over the room web service, logged in as alice; bob is a plain HTTP client of the
 * stand-in's room service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    /**
     * Room jids are a room name followed by this suffix, for example "lobby" + DOMAIN.
     */
    private static final String DOMAIN = "@" + ChatConnection.CHAT_DOMAIN;
    /**
     * Row texts are compared with localized strings from this table, looked up by numeric id.
     */
    private static final Strings S = Strings.getInstance();

    /** A room service call as bob; returns the answer. */
    private static String bob(String pathAndQuery) throws Exception {
        URL url = new URL("http://127.0.0.1:" + App.standIns.httpPort() + pathAndQuery);
        // NO_PROXY sends the request straight to the local port, whatever the JVM's proxy settings
        // are.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestProperty("Cookie", "key=bobkey0123456789");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            // The loop copies until read returns -1, and the text is decoded only at the end. That
            // way a UTF-8 character split between two reads still decodes correctly.
            for (int n = in.read(b); n >= 0; n = in.read(b)) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Waits until bob's events (read and cleared) contain text; returns them. */
    private static String bobSees(String text) throws Exception {
        StringBuffer seen = new StringBuffer();
        // Each poll fetches /events, which the helper's doc says clears them, so every batch is
        // appended here. A match from an earlier poll stays found, and the returned text includes
        // every event seen, not only the matching one.
        App.waitFor(() -> seen.append(bob("/events")).indexOf(text) >= 0, 10000);
        return seen.toString();
    }

    /** Joins the room as alice, as RoomForm does, and waits until the join is done. */
    private static GroupChatScreen join(String name, boolean create) throws Exception {
        GroupChatScreen screen;
        synchronized (Display.getLock()) {
            // RoomForm.join returns the room screen right away, and the join finishes later, so
            // the wait below is needed.
            screen = RoomForm.join(name + DOMAIN, create);
        }
        // The join counts as done once any row contains S.get(913), the notice that test j shows
        // for a joining occupant.
        App.waitFor(() -> has(screen, S.get(913)), 10000);
        return screen;
    }

    /** The texts of the room screen's rows. */
    private static String rows(GroupChatScreen screen) {
        StringBuffer text = new StringBuffer();
        // The list is read under the display lock so that UI updates cannot change it during the
        // loop.
        synchronized (Display.getLock()) {
            Vector rows = screen.messageList.getChildren();
            for (int i = 0; i < rows.size(); i++) {
                // Only Label rows are collected, one per line, so two calls can be compared as
                // whole strings (tests c and n).
                if (rows.elementAt(i) instanceof Label) text.append(((Label) rows.elementAt(i)).text).append('\n');
            }
        }
        return text.toString();
    }

    private static boolean has(GroupChatScreen screen, String text) {
        return rows(screen).indexOf(text) >= 0;
    }

    private static void choose(MenuScreen screen, Widget entry) {
        synchronized (Display.getLock()) {
            screen.onSubItemSelected(screen.overlay, entry);
        }
    }

    @Before
    public void login() throws Exception {
        // The session persists across tests through the Bootstrap singleton, so only the first
        // test run actually logs in.
        if (Bootstrap.instance().getSelf() == null) App.login();
        // Drains bob's queued events so that bobSees cannot match something left over from an
        // earlier test.
        bob("/events");
    }

    /** Each test leaves the roster shown. */
    @After
    public void back() {
        synchronized (Display.getLock()) {
            // Closes the top screen until the roster or no screen is left: a ChatScreen through
            // closeChat, any other screen through closeScreen. showScreen then displays the roster
            // in either case.
            while (App.screen() != RosterScreen.getInstance() && App.screen() != null) {
                if (App.screen() instanceof ChatScreen) ((ChatScreen) App.screen()).closeChat();
                else Display.getInstance().closeScreen(App.screen());
            }
            Display.getInstance().showScreen(RosterScreen.getInstance(), null);
        }
    }

    /** The overlay entry of the room screen with this string id. */
    private static Widget entry(MenuScreen screen, int id) {
        // Entries are found by their localized text rather than by position, and an AssertionError
        // is thrown when no entry matches.
        for (int i = 0; i < screen.overlay.getChildren().size(); i++) {
            Label entry = (Label) screen.overlay.getChildren().elementAt(i);
            if (entry.text.equals(S.get(id))) return entry;
        }
        throw new AssertionError("no entry " + S.get(id));
    }

    /** The rows of the first list of a screen (occupants, invitees, found rooms). */
    private static Vector list(MenuScreen screen) {
        // Returns the children of the first UIPanel among the screen's children.
        for (int i = 0; i < screen.getChildren().size(); i++) {
            if (screen.getChildren().elementAt(i) instanceof UIPanel) {
                return ((UIPanel) screen.getChildren().elementAt(i)).getChildren();
            }
        }
        throw new AssertionError("no list");
    }

    /** A presence of bob's phone, as the server sends it. */
    private static void bobIsOnline() {
        // The presence carries bob's full jid with resource "phone" and is handled as if the
        // server had sent it. Test e calls this before opening the invite screen, where it looks
        // for a "Bob Baker" row.
        Presence p = new Presence();
        p.setAttribute("from", "bob@chat.facebook.com/phone");
        synchronized (Display.getLock()) {
            Bootstrap.instance().handle(p);
        }
    }

    @Test
    public void a_joiningShowsTheMembersAndTheHistory() throws Exception {
        // bob joins and posts before alice joins, so "hi all" can only reach her screen through
        // the room history.
        bob("/rooms/lobby?action=join&nick=bob");
        bob("/rooms/lobby?action=post&message=" + Device.escape("hi all"));
        GroupChatScreen screen = join("lobby", false);
        App.waitFor(() -> has(screen, "hi all"), 10000);
        assertTrue(rows(screen), has(screen, "[bob] " + S.get(913)));
        assertTrue(has(screen, "[alice] " + S.get(913)));
        // The room contact holds two presences, one for bob and one for alice.
        assertEquals(2, screen.contact.getPresences().length);
        assertTrue(bobSees("\"join\"").indexOf("\"nick\":\"alice\"") >= 0);
    }

    @Test
    public void b_messagesGoBothWays() throws Exception {
        bob("/rooms/lobby?action=join&nick=bob");
        GroupChatScreen screen = join("lobby", false);
        bob("/rooms/lobby?action=post&message=" + Device.escape("how are you?"));
        App.waitFor(() -> has(screen, "[bob] how are you?"), 10000);
        synchronized (Display.getLock()) {
            screen.openReply();
        }
        ChatComposer composer = (ChatComposer) App.screen();
        synchronized (Display.getLock()) {
            composer.messageField.setText("fine, thanks");
            composer.onSubItemSelected(null, composer.sendItem);
        }
        assertTrue(bobSees("fine, thanks").indexOf("\"type\":\"message\"") >= 0);
        assertSame(screen, App.screen());
        assertTrue(has(screen, "fine, thanks"));
    }

    @Test
    public void c_theSubjectGoesToTheOthers() throws Exception {
        GroupChatScreen screen = join("lobby", false);
        synchronized (Display.getLock()) {
            screen.inputBox.setText("Plans for Friday");
            screen.onItemActivated(screen.sendCommand);
        }
        bobSees("Plans for Friday");
        assertTrue(has(screen, "Plans for Friday"));
        assertEquals("", screen.inputBox.getText());
        String shown = rows(screen);
        synchronized (Display.getLock()) {
            screen.onItemActivated(screen.sendCommand);
        }
        assertEquals(shown, rows(screen));
    }

    @Test
    public void d_leavingIsAnnounced() throws Exception {
        GroupChatScreen screen = join("lobby", false);
        // bob's leave shows as S.get(912). He then rejoins so that he is in the room to receive
        // alice's leave event.
        bob("/rooms/lobby?action=leave");
        App.waitFor(() -> has(screen, "[bob] " + S.get(912)), 10000);
        bob("/rooms/lobby?action=join&nick=bob");
        // Entry 924 leaves the room: the roster comes back and the room is removed from
        // RosterScreen's chat map.
        choose(screen, entry(screen, 924));
        assertTrue(App.screen() instanceof RosterScreen);
        assertFalse(RosterScreen.getChatMap().containsKey("lobby" + DOMAIN));
        assertTrue(bobSees("\"leave\"").indexOf("\"nick\":\"alice\"") >= 0);
    }

    @Test
    public void e_aCreatedRoomIsPrivateUntilBobIsInvited() throws Exception {
        GroupChatScreen lobby = join("lobby", false);
        // Entry 908 opens a single form as a sub-screen of the lobby, and the name typed into the
        // lobby's input box is submitted through it.
        choose(lobby, entry(lobby, 908));
        assertEquals(1, lobby.subScreens.size());
        MenuList form = (MenuList) lobby.subScreens.elementAt(0);
        synchronized (Display.getLock()) {
            lobby.inputBox.setText("team_room");
            lobby.onSubItemSelected(form, lobby.sendCommand);
        }
        GroupChatScreen team = (GroupChatScreen) App.screen();
        // The underscore appears in the jid as \5f, so "team_room" becomes "team\5froom" followed
        // by DOMAIN.
        assertEquals("team\\5froom" + DOMAIN, team.contact.id);
        App.waitFor(() -> has(team, "[alice] " + S.get(913)), 10000);
        // Before anyone is invited, bob's room search does not list the new room.
        assertTrue(bob("/rooms?action=search").indexOf("team") < 0);

        bobIsOnline();
        choose(team, team.invitesCommand);
        assertSame(team.inviteScreen, App.screen());
        CheckItem bob = null;
        for (int i = 0; i < list(team.inviteScreen).size(); i++) {
            CheckItem row = (CheckItem) list(team.inviteScreen).elementAt(i);
            if (row.text.equals("Bob Baker")) bob = row;
        }
        synchronized (Display.getLock()) {
            team.inviteScreen.onItemActivated(bob);
        }
        assertTrue(bob.checked);
        choose(team.inviteScreen, entry(team.inviteScreen, 105));
        assertSame(team, App.screen());
        assertTrue(has(team, "[alice] " + S.get(258) + " Bob Baker"));
        // The search answer is JSON, so the backslash is doubled there: the Java literal
        // "team\\\\5froom" is the text team\\5froom.
        App.waitFor(() -> bob("/rooms?action=search").indexOf("team\\\\5froom") >= 0, 10000);
    }

    @Test
    public void f_creatingAnExistingRoomJoinsItAndAFailureIsReported() throws Exception {
        // Asking to create a room that already exists still joins it, because join() waits for the
        // join notice.
        join("lobby", true);
        Vector failures = new Vector();
        Subscription s = EventBus.subscribe(new ElementPattern(EventBus.ROOM_CREATE_FAILED, null, null),
                (type, data) -> failures.addElement(((String[]) data)[0]));
        try {
            synchronized (Display.getLock()) {
                // A jid with no room name before the domain fails to be created. The first element
                // of the event's String[] data is "bad-request".
                RoomForm.join(DOMAIN, true);
            }
            App.waitFor(() -> failures.size() > 0, 10000);
            assertEquals("bad-request", failures.elementAt(0));
        } finally {
            s.cancel();
        }
    }

    @Test
    public void g_theRoomSearchFindsTheRoomsAndJoinsOne() throws Exception {
        bob("/rooms/lobby?action=join&nick=bob");
        // A RoomForm with empty text shows a list of found rooms that fills in asynchronously. Its
        // rows are FoundRoomItem.
        RoomForm form = new RoomForm("", 0);
        synchronized (Display.getLock()) {
            Display.getInstance().showScreen(form, RosterScreen.getInstance());
        }
        App.waitFor(() -> list(form).size() >= 1, 10000);
        FoundRoomItem lobby = null;
        for (int i = 0; i < list(form).size(); i++) {
            FoundRoomItem row = (FoundRoomItem) list(form).elementAt(i);
            if (row.contact.id.equals("lobby" + DOMAIN)) lobby = row;
            // team_room was created in test e, so it is still on the server here. Its row is
            // expected to carry no status.
            if (row.contact.name.equals("team_room")) assertNull(row.contact.status);
        }
        assertEquals("lobby", lobby.contact.getName());
        synchronized (Display.getLock()) {
            form.onItemActivated(lobby);
        }
        GroupChatScreen screen = (GroupChatScreen) App.screen();
        assertEquals("lobby" + DOMAIN, screen.contact.id);
        App.waitFor(() -> has(screen, "[bob] " + S.get(913)), 10000);
    }

    @Test
    public void h_anOccupantOpensAPrivateChat() throws Exception {
        bob("/rooms/lobby?action=join&nick=bob");
        GroupChatScreen screen = join("lobby", false);
        choose(screen, entry(screen, 909));
        assertSame(screen.occupantScreen, App.screen());
        Label bobRow = null;
        for (int i = 0; i < list(screen.occupantScreen).size(); i++) {
            Label row = (Label) list(screen.occupantScreen).elementAt(i);
            if (row.text.equals("bob")) bobRow = row;
        }
        Contact bob = Bootstrap.instance().getRoster().getContact("bob@chat.facebook.com");
        // The private chat is opened while bob's roster subscription is "none". The finally block
        // restores "both" so later tests see the roster unchanged.
        bob.subscription = "none";
        try {
            synchronized (Display.getLock()) {
                screen.occupantScreen.onItemActivated(bobRow);
            }
        } finally {
            bob.subscription = "both";
        }
        ChatScreen chat = (ChatScreen) App.screen();
        // A private chat with an occupant has the id "direct_" + nick + "_" + room jid, as in test
        // i.
        assertEquals("direct_bob_lobby" + DOMAIN, chat.contact.id);
        synchronized (Display.getLock()) {
            chat.inputBox.setText("just between us");
            chat.onItemActivated(chat.sendCommand);
        }
        assertTrue(bobSees("just between us").indexOf("\"type\":\"private-message\"") >= 0);
        bob("/rooms/lobby?action=post&type=private&to=alice&message=" + Device.escape("sure"));
        // Two messages are expected: alice's own "just between us" and bob's private reply "sure".
        App.waitFor(() -> chat.getMessages().size() == 2, 10000);
        assertEquals("sure", ((ChatMessage) chat.getMessages().elementAt(1)).text);
        synchronized (Display.getLock()) {
            chat.closeChat();
        }
        // Closing the private chat returns to the room screen it was opened from.
        assertSame(screen, App.screen());
    }

    @Test
    public void l_addToContactsPutsTheRoomInTheRoster() throws Exception {
        GroupChatScreen screen = join("lobby", false);
        // Entry 251 adds the room to the roster. After the chat is closed, the roster holds the
        // same contact object, listed under the ungrouped group.
        choose(screen, entry(screen, 251));
        synchronized (Display.getLock()) {
            screen.closeChat();
        }
        assertSame(screen.contact, Bootstrap.instance().getRoster().getContact("lobby" + DOMAIN));
        RosterGroup ungrouped = (RosterGroup) ItemGroup.groupsByName.get(ItemGroup.ungroupedName);
        assertTrue(ungrouped.getPanel(screen.contact) != null);
    }

    @Test
    public void m_aRoomLeftAndOpenedFromItsRosterRowIsJoined() throws Exception {
        bob("/rooms/corner?action=join&nick=bob");
        GroupChatScreen left = join("corner", false);
        choose(left, entry(left, 251));
        choose(left, entry(left, 924));
        bob("/rooms/corner?action=post&message=" + Device.escape("where did you go?"));
        bob("/events");
        Display d = Display.getInstance();
        synchronized (Display.getLock()) {
            RosterScreen.selectContact(RosterScreen.getInstance(), left.contact);
        }
        // Two FIRE key presses on the selected roster row are expected to open the room's
        // GroupChatScreen.
        d.keyPressed(d.getKeyCode(Canvas.FIRE));
        d.keyPressed(d.getKeyCode(Canvas.FIRE));
        GroupChatScreen screen = (GroupChatScreen) App.screen();
        // The message posted while alice was away reaches the reopened room, which shows it was
        // joined again.
        App.waitFor(() -> has(screen, "[bob] where did you go?"), 10000);
        assertTrue(bobSees("\"join\"").indexOf("\"nick\":\"alice\"") >= 0);
    }

    @Test
    public void n_aRejoinShowsTheHistoryOnce() throws Exception {
        bob("/rooms/nook?action=join&nick=bob");
        bob("/rooms/nook?action=post&message=one");
        GroupChatScreen first = join("nook", false);
        App.waitFor(() -> has(first, "[bob] one"), 10000);
        choose(first, entry(first, 924));
        bob("/rooms/nook?action=post&message=two");
        GroupChatScreen screen = join("nook", false);
        App.waitFor(() -> has(screen, "[bob] two"), 10000);
        String shown = rows(screen);
        // Equal first and last positions of "[bob] one" mean the row is not shown twice after the
        // rejoin. The rows text is passed as the failure message.
        assertEquals(shown, shown.indexOf("[bob] one"), shown.lastIndexOf("[bob] one"));
    }

    @Test
    public void i_eventsBecomeStanzas() throws Exception {
        // Five service events become stanzas. "a%20b" and "Bob%20B" are percent-decoded to "a b"
        // and "Bob B", and a join becomes a presence from room/nick carrying a muc#user item. The
        // unknown "kick" type leaves a null slot, and a JSON object with no events gives null.
        Element[] e = IqHandler.parseEvents(new JsonObject("{\"events\":["
                + "{\"type\":\"join\",\"room\":\"a%20b\",\"data\":{\"nick\":\"Bob%20B\",\"jid\":\"bob\"}},"
                + "{\"type\":\"leave\",\"room\":\"a%20b\",\"data\":{\"nick\":\"bob\",\"jid\":\"bob\"}},"
                + "{\"type\":\"message\",\"room\":\"r\",\"data\":{\"from\":\"bob\",\"nick\":\"bob\",\"text\":\"hi\"}},"
                + "{\"type\":\"private-message\",\"room\":\"r\",\"data\":{\"from\":\"bob\",\"nick\":\"bob\",\"text\":\"psst\"}},"
                + "{\"type\":\"kick\",\"room\":\"r\",\"data\":{}}]}"));
        assertEquals(5, e.length);
        assertEquals("<presence from=\"a b" + DOMAIN + "/Bob B\"><x xmlns=\"http://jabber.org/protocol/muc#user\">"
                + "<item affiliation=\"none\" role=\"participant\" jid=\"bob@chat.facebook.com\"/></x></presence>", e[0].toString());
        assertEquals("unavailable", e[1].getAttribute("type"));
        assertEquals("none", e[1].findChild(new String[0], new String[]{"x", "item"}).getAttribute("role"));
        assertEquals("groupchat", e[2].getAttribute("type"));
        assertEquals("r" + DOMAIN + "/bob", e[2].getAttribute("from"));
        assertEquals("hi", e[2].getChild(null, "body").getText());
        assertEquals("private", e[3].getAttribute("type"));
        // A private message comes from the "direct_" + sender + "_" + room jid and is addressed to
        // alice's own jid.
        assertEquals("direct_bob_r" + DOMAIN, e[3].getAttribute("from"));
        assertEquals(Bootstrap.instance().jid, e[3].getAttribute("to"));
        assertNull(e[4]);
        assertNull(IqHandler.parseEvents(new JsonObject("{}")));
    }

    @Test
    public void j_joinNoticesOnlyOnceLeaveNoticesAlways() {
        Room room = new Room("notices" + DOMAIN, "");
        Presence p = new Presence();
        p.setAttribute("from", "notices" + DOMAIN + "/bob");
        // Six presences give four rows: join, leave, leave, join. The repeated bare presence adds
        // no row, and the bare presence after the leaves adds a join notice again.
        GroupChatScreen.handlePresence(room, p, null);
        GroupChatScreen.handlePresence(room, p, null);
        GroupChatScreen.handlePresence(room, p, "error");
        GroupChatScreen.handlePresence(room, p, "unavailable");
        GroupChatScreen.handlePresence(room, p, "unavailable");
        GroupChatScreen.handlePresence(room, p, null);
        Vector rows = room.getPendingMessages(room.id);
        String[] expected = {S.get(913), S.get(912), S.get(912), S.get(913)};
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            String[] row = (String[]) rows.elementAt(i);
            // Each notice row stores its text plus a space at index 1, "headline" at index 3 and
            // the nick at index 4.
            assertEquals(expected[i] + " ", row[1]);
            assertEquals("headline", row[3]);
            assertEquals("bob", row[4]);
        }
    }

    @Test
    public void k_aNonElementInThePendingListIsSkipped() throws Exception {
        // Reflection reads Bootstrap's private rooms field to reach its ChatConnection. A single
        // space byte is then queued there as pending input that is not an element.
        java.lang.reflect.Field f = Bootstrap.class.getDeclaredField("rooms");
        f.setAccessible(true);
        ChatConnection rooms = (ChatConnection) f.get(Bootstrap.instance());
        rooms.queueBytes(new byte[]{' '});
        join("kept", false);
        // The join still completes, and the service lists alice as a member of "kept".
        assertTrue(bob("/rooms/kept?action=get_members").indexOf("alice") >= 0);
    }

    @Test
    public void o_anIqTheServiceCannotAnswerGetsAnErrorReply() throws Exception {
        IqStanza iq = new IqStanza(ChatConnection.CHAT_DOMAIN, "get");
        iq.addChild("http://jabber.org/protocol/disco#info", "query");
        Element[] reply = new Element[1];
        // The subscription matches only an iq whose id equals this request's id, so other iq
        // traffic cannot fill the reply.
        Bootstrap.instance().getConnection().subscribe(new ElementPattern("iq", new String[]{"id"},
                new String[]{iq.getAttribute("id")}), s -> reply[0] = s, true);
        Bootstrap.instance().send(iq);
        App.waitFor(() -> reply[0] != null, 10000);
        // The chat domain cannot answer a disco#info query, so the reply is an iq of type "error".
        assertEquals("error", reply[0].getAttribute("type"));
    }

    @Test
    public void p_trimmingARowBelowTheTopKeepsNoSelection() {
        // the room's history is trimmed at row 1; a list with no selection keeps none
        UIPanel list = new UIPanel();
        // Three rows are added without selecting any of them. Removing the middle one leaves the
        // selected index at -1 rather than moving a selection.
        for (int i = 0; i < 3; i++) list.addItem(new Label("row " + i));
        list.removeItemAt(1);
        assertEquals(-1, list.getSelectedIndex());
    }
}
