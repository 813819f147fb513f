/*
 * Tests the XML layer: the pull parser reading stanzas from a live stream, escaping on output and
 * round trips through XmlWriter and Utf8Reader, ElementPattern matching, findChild path lookups,
 * iq replies and presence output. Feed plays a socket: each read hands out one char and throws
 * once the fed data runs out, so any parser read ahead of the current stanza fails the test. Data
 * is fed in steps, and each ElementPattern.readRoot call must return one stanza from what has been
 * fed so far.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTest {

    /** A socket-like reader: one char per read, and a read past what was fed fails (it would block). */
    static final class Feed extends Reader {
        final StringBuilder data = new StringBuilder();
        int pos;

        void feed(String s) {
            data.append(s);
        }

        @Override
        public int read(char[] buf, int off, int len) throws IOException {
            // Throwing instead of returning -1 makes reading past the fed data fail rather than
            // look like end of input.
            if (pos == data.length()) {
                throw new IOException("would block");
            }
            // Only one char per call, whatever len asks for.
            buf[off] = data.charAt(pos++);
            return 1;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void readsStanzasOfAStreamOneCharAtATimeWithoutReadingAhead() throws Exception {
        Feed in = new Feed();
        in.feed("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " from='chat.facebook.com' xml:lang='en'>"
                + "<message from='a@b/x' type='chat'><body>hi &amp; &lt;bye&gt;</body>"
                + "<x xmlns='jabber:x:conference' jid='r@c'><invite to='d'/></x></message>");
        PullParser p = new PullParser();
        p.setInput(in);
        // next() takes only the stream's opening tag; each readRoot call then reads one stanza.
        p.next();
        assertEquals("stream", p.getName());

        // readRoot must stop right at the end of </message>, since one more read would throw.
        Element m = ElementPattern.readRoot(p);
        assertEquals("message", m.tag);
        // Elements without their own xmlns take the stream's default namespace jabber:client.
        assertEquals("jabber:client", m.namespace);
        assertEquals("hi & <bye>", m.getChild("jabber:client", "body").getText());
        Element x = m.getChild(Defaults.CONFERENCE_NS, "x");
        assertEquals("r@c", x.getAttribute("jid"));
        // invite inherits jabber:x:conference from its parent x, and getChild matches on
        // namespace, so x is not found under jabber:client.
        assertEquals(Defaults.CONFERENCE_NS, x.getChild(null, "invite").namespace);
        assertNull(m.getChild("jabber:client", "x"));

        // The next stanza is fed only now, after a space between stanzas.
        in.feed(" <presence from='r@c/Phone-7'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<item jid='z@c'/></x></presence>");
        Element presence = ElementPattern.readRoot(p);
        assertTrue(presence instanceof Presence);
        // kind is 1 for this presence, while a fresh Presence from mobile@c/desk gives 0 (see
        // presenceLeavesOutMissingParts).
        assertEquals(1, ((Presence) presence).kind);
        assertEquals("z@c", presence.findChild(new String[] {"http://jabber.org/protocol/muc#user"},
                new String[] {"x", "item"}).getAttribute("jid"));

        in.feed("</stream:stream>");
        // The closing stream tag gives null instead of an element.
        assertNull(ElementPattern.readRoot(p));
    }

    @Test
    public void escapesAndRoundTripsThroughUtf8Reader() {
        Element groups = new Element("groups", "groups");
        Element name = groups.addChild(null, "group").addChild(null, "name");
        // All five XML specials, a non-ASCII letter and an emoji, which is a surrogate pair in
        // UTF-16.
        name.setText("a&b <c> \"d\" 'e' \u00e9 \ud83d\ude00");
        groups.addChild("urn:other", "flag").setAttribute("v", "1\"2'3<4>5&6");
        // Text and attribute values escape all five chars, quotes and apostrophes included;
        // non-ASCII chars stay as they are, and a child in another namespace declares its own
        // xmlns.
        assertEquals("<groups xmlns=\"groups\"><group><name>a&amp;b &lt;c&gt; &quot;d&quot; &apos;e&apos; "
                + "\u00e9 \ud83d\ude00</name></group>"
                + "<flag xmlns=\"urn:other\" v=\"1&quot;2&apos;3&lt;4&gt;5&amp;6\"/></groups>", groups.toString());

        // Utf8Reader supports only read(); the parser must still read it, emoji included.
        Element back = XmlWriter.parse(XmlWriter.serialize(groups));
        assertEquals(name.getText(), back.getChildren(null, "group")[0].getChild(null, "name").getText());
        assertEquals("1\"2'3<4>5&6", back.getChild("urn:other", "flag").getAttribute("v"));
        // Serializing the parsed copy gives the same string again.
        assertEquals(groups.toString(), back.toString());

        // A cut-off document does not throw from XmlWriter.parse: the element it returns has no
        // group children.
        assertEquals(0, XmlWriter.parse("<groups><gro".getBytes(StandardCharsets.UTF_8))
                .getChildren(null, "group").length);
    }

    @Test
    public void readRootReadsAnAdReply() throws Exception {
        PullParser p = new PullParser();
        // The XML declaration and whitespace text are skipped, and &amp; in an attribute decodes
        // to &.
        p.setInput(new Utf8Reader(new ByteArrayInputStream(
                "<?xml version='1.0'?>\n<a href='http://x/?a=1&amp;b=2'>\n <img src='http://x/i.png'/>\n</a>"
                        .getBytes(StandardCharsets.UTF_8))));
        Element a = ElementPattern.readRoot(p);
        assertEquals("http://x/?a=1&b=2", a.getAttribute("href"));
        assertEquals("http://x/i.png", a.getChild(null, "img").getAttribute("src"));

        // Input that ends inside an element must throw XmlPullParserException; fail() runs only
        // when it does not.
        p.setInput(new StringReader("<a><b>cut"));
        try {
            ElementPattern.readRoot(p);
            fail();
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void patternsMatchTagAttributesAndChildren() {
        Message m = new Message("r@c", "groupchat");
        m.setBody("x");
        // The tag _* matches any element.
        assertTrue(new ElementPattern("_*", null, null).matches(m));
        assertTrue(new ElementPattern("_*", null, null).matches(new Presence()));
        assertFalse(new ElementPattern("presence", null, null).matches(m));

        // A null value only requires the attribute: to is r@c, so typed matches; once to is set to
        // null the match fails even with type back at groupchat.
        ElementPattern typed = new ElementPattern("message", new String[] {"type", "to"}, new String[] {"groupchat", null});
        assertTrue(typed.matches(m));
        m.setAttribute("type", "chat");
        assertFalse(typed.matches(m));
        m.setAttribute("to", null);
        m.setAttribute("type", "groupchat");
        assertFalse(typed.matches(m));

        ElementPattern withBody = new ElementPattern("message", null, null);
        // A child pattern needs a matching child: m has a body, so it matches; asking body for any
        // child fails because it holds only text, and a message without body fails.
        withBody.child = new ElementPattern("body", null, null);
        assertTrue(withBody.matches(m));
        withBody.child.child = new ElementPattern("_*", null, null);
        assertFalse(withBody.matches(m));
        assertFalse(withBody.matches(new Message("r@c", null)));
    }

    @Test
    public void findChildSearchesEveryBranchAndTreatsMissingNamespacesAsAny() {
        Presence p = new Presence();
        p.addChild("vcard-temp:x:update", "x").addChild(null, "photo");
        Element x = p.addChild(Namespaces.MUC, "x");
        x.addChild(null, "password", "secret");
        x.addChild(null, "create");

        // An empty namespace array accepts any namespace at each step, and the search passes over
        // the vcard x to the MUC x that holds password.
        assertEquals("secret", p.findChild(new String[0], new String[] {"x", "password"}).getText());
        assertSame(x.getChild(Namespaces.MUC, "create"),
                p.findChild(new String[] {Namespaces.MUC, Namespaces.MUC}, new String[] {"x", "create"}));
        // Only the vcard x is in that namespace, and it has no create child.
        assertNull(p.findChild(new String[] {"vcard-temp:x:update"}, new String[] {"x", "create"}));
        assertNull(p.findChild(new String[0], new String[] {"x", "invite"}));
    }

    @Test
    public void replySwapsAddressesAndKeepsTheId() {
        IqStanza get = new IqStanza("chat.facebook.com", "get");
        get.setAttribute("from", "me@c/r");
        IqStanza reply = IqStanza.reply(get);
        // The reply swaps to and from, has type result and keeps the request's id.
        assertEquals("<iq to=\"me@c/r\" type=\"result\" id=\"" + get.getAttribute("id")
                + "\" from=\"chat.facebook.com\"/>", reply.toString());
        // Each new IqStanza gets a different id.
        assertNotEquals(get.getAttribute("id"), new IqStanza(null, "get").getAttribute("id"));
    }

    @Test
    public void presenceLeavesOutMissingParts() {
        // Null parts are left out, priority 1 is not written while 5 is, and < in the status is
        // escaped.
        assertEquals("<presence to=\"room@c\" type=\"unavailable\"/>",
                new Presence("room@c", "unavailable", null, null, 1).toString());
        assertEquals("<presence><status>&lt;3</status><priority>5</priority></presence>",
                new Presence(null, null, null, "<3", 5).toString());
        Presence desktop = new Presence();
        desktop.setAttribute("from", "mobile@c/desk");
        assertEquals(0, desktop.kind);
    }
}
