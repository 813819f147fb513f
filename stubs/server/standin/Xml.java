/*
 * Stand-in (test double): a small XML tree and an incremental stanza reader for the local XMPP stand-in
 * (XmppServer). Not part of the app.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    private Xml() {
    }

    /** An element: name as written (prefix kept), attributes (xmlns among them), mixed content. */
    static final class Node {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> content = new ArrayList<>();   // String or Node

        Node(String name) {
            this.name = name;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        Node attr(String key, String value) {
            if (value == null) attrs.remove(key); else attrs.put(key, value);
            return this;
        }

        Node add(Node child) {
            content.add(child);
            return this;
        }

        Node text(String text) {
            if (text != null && !text.isEmpty()) content.add(text);
            return this;
        }

        /** Adds a child element and returns the child. */
        Node child(String childName, String xmlns) {
            Node c = new Node(childName).attr("xmlns", xmlns);
            content.add(c);
            return c;
        }

        String localName() {
            int i = name.indexOf(':');
            return i < 0 ? name : name.substring(i + 1);
        }

        List<Node> children() {
            List<Node> out = new ArrayList<>();
            for (Object o : content) if (o instanceof Node) out.add((Node) o);
            return out;
        }

        Node firstChild() {
            for (Object o : content) if (o instanceof Node) return (Node) o;
            return null;
        }

        /** The first child with this local name (and this xmlns, when xmlns is not null). */
        Node find(String local, String xmlns) {
            for (Object o : content) {
                if (!(o instanceof Node)) continue;
                Node n = (Node) o;
                if (n.localName().equals(local) && (xmlns == null || xmlns.equals(n.attr("xmlns")))) return n;
            }
            return null;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : content) if (o instanceof String) sb.append((String) o);
            return sb.toString();
        }

        Node copy() {
            Node n = new Node(name);
            n.attrs.putAll(attrs);
            for (Object o : content) n.content.add(o instanceof Node ? ((Node) o).copy() : o);
            return n;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"");
                escape(sb, e.getValue(), true);
                sb.append('"');
            }
            if (content.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Object o : content) {
                if (o instanceof Node) ((Node) o).write(sb); else escape(sb, (String) o, false);
            }
            sb.append("</").append(name).append('>');
        }
    }

    static void escape(StringBuilder sb, String s, boolean attr) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': if (attr) sb.append("&quot;"); else sb.append(c); break;
                case '\'': if (attr) sb.append("&apos;"); else sb.append(c); break;
                default: sb.append(c);
            }
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        escape(sb, s, true);
        return sb.toString();
    }

    /** Malformed input (the session answers with the stream error not-well-formed). */
    static final class ParseException extends IOException {
        private static final long serialVersionUID = 1L;

        ParseException(String message) {
            super(message);
        }
    }

    /**
     * Reads one XMPP stream from a byte stream, one event per call: the stream header (a Node with
     * {@link #isHeader}), each complete top-level stanza, or {@link #END} for the closing tag. It reads
     * byte by byte from the given stream (which should be buffered) and never past the '>' of the item it
     * returns, so the caller can switch the underlying stream (compression) or start a new Reader (stream
     * restart) right after any stanza. Stanzas split across TCP reads simply block until the rest arrives.
     */
    static final class Reader {
        static final Node END = new Node("</stream>");
        private static final int MAX_DEPTH = 64;
        private static final int MAX_STANZA = 1 << 20;

        private final InputStream in;
        private boolean inStream;
        private Node header;
        private int pending = -1;   // low surrogate waiting to be returned
        private int count;

        Reader(InputStream in) {
            this.in = in;
        }

        boolean isHeader(Node n) {
            return n != null && n == header;
        }

        /** The next event, or null at the end of input. Whitespace and comments between stanzas are skipped. */
        Node next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') {
                    // RFC 6120 allows only whitespace between stanzas, but other text at stream
                    // level is skipped here without a stream error.
                    if (!isSpace(c) && !inStream) throw new ParseException("text before the stream header");
                    continue;   // whitespace keepalive (or stray text) between stanzas
                }
                count = 0;
                c = need();
                // Processing instructions and comments are skipped, here and inside stanzas,
                // although RFC 6120 forbids both in a stream and answers them with a
                // restricted-xml stream error.
                if (c == '?') {
                    skipUntil("?>");
                } else if (c == '!') {
                    skipMarkup();
                } else if (c == '/') {
                    String name = readName(need());
                    expectEnd();
                    if (!inStream || !localName(name).equals("stream")) throw new ParseException("unexpected </" + name + ">");
                    inStream = false;
                    return END;
                } else {
                    Node n = new Node(readName(c));
                    boolean empty = readAttributes(n);
                    if (!inStream) {
                        // The header is recognized by its local name alone, so any prefix passes
                        // and, unlike RFC 6120, the streams namespace is not checked.
                        if (!localName(n.name).equals("stream") || empty) throw new ParseException("expected the stream header, got <" + n.name + ">");
                        inStream = true;
                        header = n;
                        return n;
                    }
                    if (!empty) readContent(n, 1);
                    return n;
                }
            }
        }

        private void readContent(Node parent, int depth) throws IOException {
            if (depth > MAX_DEPTH) throw new ParseException("too deep");
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = need();
                if (c == '&') {
                    text.append(readEntity());
                    continue;
                }
                if (c != '<') {
                    // XML forbids the sequence ]]> in character data, but it is not checked here.
                    text.appendCodePoint(c);
                    continue;
                }
                c = need();
                if (c == '!') {
                    String cdata = skipMarkup();
                    if (cdata != null) text.append(cdata);
                    continue;
                }
                if (c == '?') {
                    skipUntil("?>");
                    continue;
                }
                if (text.length() > 0) {
                    parent.content.add(text.toString());
                    text.setLength(0);
                }
                if (c == '/') {
                    String name = readName(need());
                    expectEnd();
                    if (!name.equals(parent.name)) throw new ParseException("</" + name + "> closes <" + parent.name + ">");
                    return;
                }
                Node child = new Node(readName(c));
                parent.content.add(child);
                if (!readAttributes(child)) readContent(child, depth + 1);
            }
        }

        /** Reads attributes up to '>' or '/>'; true when the element is empty. */
        private boolean readAttributes(Node n) throws IOException {
            while (true) {
                int c = skipSpace(need());
                if (c == '>') return false;
                if (c == '/') {
                    if (need() != '>') throw new ParseException("expected '>' after '/'");
                    return true;
                }
                String key = readName(c);
                c = skipSpace(need());
                if (c != '=') throw new ParseException("expected '=' after " + key);
                int q = skipSpace(need());
                if (q != '"' && q != '\'') throw new ParseException("unquoted value of " + key);
                StringBuilder v = new StringBuilder();
                while ((c = need()) != q) {
                    if (c == '<') throw new ParseException("'<' in a value");
                    if (c == '&') v.append(readEntity()); else v.appendCodePoint(c);
                }
                if (n.attrs.containsKey(key)) throw new ParseException("duplicate attribute " + key);
                n.attrs.put(key, v.toString());
            }
        }

        private String readName(int c) throws IOException {
            // XML forbids a digit, '-' or '.' as the first character of a name, but only
            // isNameChar is tested, and it also admits every character above 0x7F.
            if (!isNameChar(c)) throw new ParseException("bad name character '" + (char) c + "'");
            StringBuilder sb = new StringBuilder();
            while (isNameChar(c)) {
                sb.appendCodePoint(c);
                c = need();
            }
            pushBack = c;
            return sb.toString();
        }

        private void expectEnd() throws IOException {
            if (skipSpace(need()) != '>') throw new ParseException("expected '>'");
        }

        private String readEntity() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = need()) != ';') {
                if (sb.length() > 10) throw new ParseException("bad entity");
                sb.appendCodePoint(c);
            }
            String e = sb.toString();
            switch (e) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "quot": return "\"";
                case "apos": return "'";
                default:
                    try {
                        // Any code point Character.toChars accepts passes, so &#0; gives a NUL
                        // character, which XML 1.0 excludes from its character set.
                        if (e.startsWith("#x")) return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                        if (e.startsWith("#")) return new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    } catch (IllegalArgumentException ex) {
                        // falls through
                    }
                    throw new ParseException("unknown entity &" + e + ";");
            }
        }

        /** After "<!": skips a comment; returns the text of a CDATA section; rejects DOCTYPE. */
        private String skipMarkup() throws IOException {
            int c = need();
            if (c == '-') {
                if (need() != '-') throw new ParseException("bad comment");
                skipUntil("-->");
                return null;
            }
            if (c == '[') {
                for (char k : "CDATA[".toCharArray()) if (need() != k) throw new ParseException("bad CDATA");
                StringBuilder sb = new StringBuilder();
                while (!(sb.length() >= 3 && sb.substring(sb.length() - 3).equals("]]>"))) sb.appendCodePoint(need());
                return sb.substring(0, sb.length() - 3);
            }
            throw new ParseException("DOCTYPE and other declarations are not allowed");
        }

        private void skipUntil(String end) throws IOException {
            int matched = 0;
            while (matched < end.length()) {
                int c = need();
                matched = c == end.charAt(matched) ? matched + 1 : (c == end.charAt(0) ? 1 : 0);
            }
        }

        private int skipSpace(int c) throws IOException {
            while (isSpace(c)) c = need();
            return c;
        }

        private int pushBack = -1;

        private int need() throws IOException {
            int c = read();
            if (c < 0) throw new java.io.EOFException("end of stream inside a stanza");
            if (++count > MAX_STANZA) throw new ParseException("stanza too long");
            return c;
        }

        /** The next character (UTF-16 unit), or -1 at the end of input. */
        private int read() throws IOException {
            if (pushBack >= 0) {
                int c = pushBack;
                pushBack = -1;
                return c;
            }
            if (pending >= 0) {
                int c = pending;
                pending = -1;
                return c;
            }
            int b = in.read();
            if (b < 0x80) return b;   // ASCII, or -1
            int extra;
            int cp;
            // Overlong forms such as C0 80 (read as 0) and encoded surrogates are decoded rather
            // than rejected as RFC 3629 requires, and a four-byte value above U+10FFFF reaches
            // Character.toChars, which throws IllegalArgumentException rather than ParseException.
            if ((b & 0xE0) == 0xC0) { extra = 1; cp = b & 0x1F; }
            else if ((b & 0xF0) == 0xE0) { extra = 2; cp = b & 0x0F; }
            else if ((b & 0xF8) == 0xF0) { extra = 3; cp = b & 0x07; }
            else throw new ParseException("bad UTF-8");
            for (int i = 0; i < extra; i++) {
                int n = in.read();
                if (n < 0) throw new java.io.EOFException("end of stream inside a character");
                if ((n & 0xC0) != 0x80) throw new ParseException("bad UTF-8");
                cp = (cp << 6) | (n & 0x3F);
            }
            if (cp > 0xFFFF) {
                char[] pair = Character.toChars(cp);
                pending = pair[1];
                return pair[0];
            }
            return cp;
        }

        private static boolean isSpace(int c) {
            return c == ' ' || c == '\t' || c == '\r' || c == '\n';
        }

        private static boolean isNameChar(int c) {
            return c > 0x7F || Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-' || c == '.';
        }
    }

    static String localName(String name) {
        int i = name.indexOf(':');
        return i < 0 ? name : name.substring(i + 1);
    }
}
