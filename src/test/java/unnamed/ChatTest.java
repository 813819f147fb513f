/*
 * Drives the 1:1 chat screen with bob while logged in as alice. receive builds a chat Message
 * addressed to the app's own jid and delivers it to bob's Contact under the display lock. open
 * asks the roster to show bob's chat. rows keeps only the MessageItem children of the message
 * list. Tests run in name order and share bob's Contact; the After hook closes every open chat and
 * shows the roster, so each test starts from the roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The 1:1 chat screen (ChatScreen) with bob, logged in as alice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static final String BOB = "bob@chat.facebook.com";

    private static Contact bob() throws Exception {
        // Logs in only once; the roster may fill after login, so the test waits for bob's contact.
        if (Bootstrap.instance().getSelf() == null) App.login();
        App.waitFor(() -> Bootstrap.instance().getRoster().getContact(BOB) != null, 5000);
        return Bootstrap.instance().getRoster().getContact(BOB);
    }

    /** A message from bob, as the session hands it over. */
    private static void receive(Contact bob, String body) {
        Message m = new Message(Bootstrap.instance().jid, "chat");
        m.setAttribute("from", BOB + "/phone");
        m.setBody(body);
        synchronized (Display.getLock()) {
            // Delivery touches the UI, so it runs under the same lock as the display's event
            // handling.
            bob.deliver(BOB + "/phone", m);
        }
    }

    private static ChatScreen open(Contact bob) throws Exception {
        synchronized (Display.getLock()) {
            RosterScreen.getInstance().showChat(bob.id);
        }
        return (ChatScreen) App.screen();
    }

    /** The message rows of the chat (the separators left out). */
    private static Vector rows(ChatScreen chat) {
        Vector rows = new Vector();
        for (int i = 0; i < chat.messageList.getChildren().size(); i++) {
            Object w = chat.messageList.getChildren().elementAt(i);
            // The message list also holds non-row widgets, which are skipped.
            if (w instanceof MessageItem) rows.addElement(w);
        }
        return rows;
    }

    private static MessageItem last(ChatScreen chat) {
        return (MessageItem) rows(chat).lastElement();
    }

    /** Each test leaves the roster shown, as App.login expects. */
    @After
    public void closeChat() {
        synchronized (Display.getLock()) {
            while (App.screen() instanceof ChatScreen) ((ChatScreen) App.screen()).closeChat();
            if (Bootstrap.instance().getSelf() != null) Display.getInstance().showScreen(RosterScreen.getInstance(), null);
        }
    }

    @Test
    public void a_rowsReceivedBeforeAndWhileTheChatIsOpenShowAsReceived() throws Exception {
        Contact bob = bob();
        receive(bob, "hi alice");
        ChatScreen chat = open(bob);
        assertEquals("hi alice", last(chat).text);
        // Direction 0 marks a received row.
        assertEquals(0, ((ChatMessage) last(chat).tag).direction);
        // Opening the chat takes the messages that were waiting for bob off his pending list.
        assertEquals(0, bob.getPendingMessages(bob.id).size());
        receive(bob, "are you there?");
        assertEquals("are you there?", last(chat).text);
        // The row received while the chat was open is added to the same screen, giving two rows.
        assertEquals(2, rows(chat).size());
    }

    @Test
    public void b_sendingPutsAnOwnRow() throws Exception {
        ChatScreen chat = open(bob());
        synchronized (Display.getLock()) {
            chat.inputBox.setText("yes, here");
            chat.onItemActivated(chat.sendCommand);
        }
        assertEquals("yes, here", last(chat).text);
        // Direction 1 marks an own row; alignment 8 is checked alongside it.
        assertEquals(1, ((ChatMessage) last(chat).tag).direction);
        assertEquals(8, last(chat).alignment);
        // A sent message clears the input box.
        assertEquals("", chat.inputBox.getText());
    }

    @Test
    public void c_linksInMessagesBecomeMenuEntries() throws Exception {
        assertEquals("[http://www.example.org, https://example.net/a?b=1]",
                ChatScreen.findUrls("see www.example.org, and (https://example.net/a?b=1). www. x").toString());
        Contact bob = bob();
        receive(bob, "look: http://example.com/page.");
        ChatScreen chat = open(bob);
        boolean found = false;
        for (int i = 0; i < chat.overlay.getChildren().size(); i++) {
            // The link found in bob's message is added to the overlay menu as an entry with the
            // bare URL.
            found |= "http://example.com/page".equals(((Label) chat.overlay.getChildren().elementAt(i)).text);
        }
        assertTrue(found);
    }

    @Test
    public void d_theHistoryKeepsTheNewestRows() throws Exception {
        Contact bob = bob();
        ChatScreen chat = open(bob);
        // Lowering the cap makes the chat drop its oldest rows as new ones arrive.
        chat.maxRows = 6;
        for (int i = 0; i < 5; i++) receive(bob, "n" + i);
        // Five messages arrive, yet only 6 children remain, holding rows n2 to n4 and the non-row
        // widgets; n0 and n1 were dropped.
        assertEquals(6, chat.messageList.getChildren().size());
        assertEquals("n2", ((MessageItem) rows(chat).firstElement()).text);
        assertEquals("n4", last(chat).text);
    }

    @Test
    public void e_aLongMessageIsCutAndViewedWhole() throws Exception {
        Contact bob = bob();
        StringBuffer text = new StringBuffer();
        // 80 words make a text too long to show whole in a row.
        for (int i = 0; i < 80; i++) text.append("word").append(i).append(' ');
        receive(bob, text.toString().trim());
        ChatScreen chat = open(bob);
        MessageItem item = last(chat);
        synchronized (Display.getLock()) {
            // Measuring the row is what sets its frame to the chat's view menu when the text has
            // to be cut.
            item.getPreferredSize(Display.getInstance().paintContext);
            assertSame(chat.viewMenu, item.getFrame());
            chat.messageList.selectChild(item);
            // The first entry of the view menu opens the text viewer.
            chat.onSubItemSelected(chat.viewMenu, (Widget) chat.viewMenu.getChildren().elementAt(0));
        }
        MenuScreen view = App.screen();
        assertTrue(view instanceof TextViewScreen);
        // on the touch layout the text area holds every line (its own list shows no scrollbar) and
        // a drag brings its end into view
        Display d = Display.getInstance();
        // A paint lays out the viewer before pointer input is sent to it.
        d.paint(Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
        d.pointerPressed(20, 200);
        // A drag far upward scrolls the viewer toward the end of the text.
        d.pointerDragged(20, -2000);
        d.paint(Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
        Widget area = (Widget) ((UIPanel) view.getChildren().elementAt(0)).getChildren().elementAt(0);
        // The text area's own line list is a private field, read here by reflection.
        Field lines = TextPrompt.class.getDeclaredField("list");
        lines.setAccessible(true);
        assertFalse(((UIPanel) lines.get(area)).scrolling);
        // A negative offset means the content has moved up.
        assertTrue(view.scrollOffset < 0);
        synchronized (Display.getLock()) {
            // Back from the viewer returns to the chat it came from.
            view.onSubItemSelected(null, chat.backCommand);
        }
        assertSame(chat, App.screen());
    }

    @Test
    public void f_clearEmptiesTheChatAndBackClosesIt() throws Exception {
        Contact bob = bob();
        ChatScreen chat = open(bob);
        Widget clear = null;
        for (int i = 0; i < chat.overlay.getChildren().size(); i++) {
            Label entry = (Label) chat.overlay.getChildren().elementAt(i);
            // The Clear entry is found by its localized label, string 102.
            if (entry.text.equals(Strings.getInstance().get(102))) clear = entry;
        }
        synchronized (Display.getLock()) {
            chat.onSubItemSelected(chat.overlay, clear);
        }
        assertEquals(0, chat.messageList.getChildren().size());
        assertEquals(0, chat.getMessages().size());
        synchronized (Display.getLock()) {
            chat.onSubItemSelected(null, chat.backCommand);
        }
        assertTrue(App.screen() instanceof RosterScreen);
        // Back removes the chat from the roster's chat map, so a later open builds a new screen.
        assertFalse(RosterScreen.getChatMap().contains(chat));
    }

    @Test
    public void g_leftGoesToThePreviousChatOrTheRoster() throws Exception {
        ChatScreen chat = open(bob());
        synchronized (Display.getLock()) {
            // Key code -3 is the left key.
            chat.handleKey(-3);
        }
        assertTrue(App.screen() instanceof RosterScreen);
    }

    @Test
    public void h_aPresenceOfTheOpenChatsContactChangesItsHeaderOnce() throws Exception {
        Contact bob = bob();
        ChatScreen chat = open(bob);
        int rows = rows(chat).size();
        Presence away = new Presence();
        away.setAttribute("from", BOB + "/phone");
        away.addChild(null, "show", "away");
        away.addChild(null, "status", "Gone fishing");
        synchronized (Display.getLock()) {
            // The same presence is handled twice; the row count below shows that the second one
            // adds no row.
            Bootstrap.instance().handle(away);
            Bootstrap.instance().handle(away);
        }
        Strings s = Strings.getInstance();
        // The header icon is whatever pickIcon gives for code 3, and later for code 5.
        assertSame(ContactItem.pickIcon(bob, chat.peerJid, 3), chat.avatarView.icon);
        assertEquals("Gone fishing", chat.titleItem.text);
        // The status row joins the display name, strings 744 and 745, and the status text.
        assertEquals("Bob Baker " + s.get(744) + " " + s.get(745) + ": Gone fishing", last(chat).text);
        assertEquals(rows + 1, rows(chat).size());
        Presence gone = new Presence();
        gone.setAttribute("from", BOB + "/phone");
        gone.setAttribute("type", "unavailable");
        synchronized (Display.getLock()) {
            Bootstrap.instance().handle(gone);
        }
        assertSame(ContactItem.pickIcon(bob, chat.peerJid, 5), chat.avatarView.icon);
        // An unavailable presence adds a row with string 746 and no status text.
        assertEquals("Bob Baker " + s.get(744) + " " + s.get(746), last(chat).text);
        assertEquals(rows + 2, rows(chat).size());
    }
}
