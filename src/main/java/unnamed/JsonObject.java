/*
 * Parses JSON text into insertion-ordered objects and writes objects back as compact JSON. The
 * text constructor runs the private recursive-descent Parser, which fills this object through set
 * and builds nested JsonObject and JsonArray values as it meets them. readValue leaves a flag
 * saying whether the value it just read was a number; readObject and readArray pass that flag on
 * at once, so numbers keep their unquoted form when written. Values sit in a Hashtable, a Vector
 * keeps key order and a third table marks number keys; toString walks the order Vector and write
 * picks quoted or raw text for each value, as JsonArray.toString does too.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object that keeps its keys in insertion order. Values are String (strings, and numbers
 * as their text), Boolean, JsonObject or JsonArray; a JSON null reads as null. Numbers are
 * remembered as such and written back without quotes.
 */
public final class JsonObject {

    /**
     * Key order for keys and toString; a key stays here after its value is set to null, so has
     * still reports it and toString writes it as null.
     */
    private final Vector names = new Vector();

    /**
     * Holds only non-null values, since a Hashtable cannot store null; a null value is a key in
     * names with no entry here.
     */
    private final Hashtable values = new Hashtable();

    /** Keys whose String value is a number. */
    private final Hashtable numbers = new Hashtable();

    public JsonObject() {
    }

    /**
     * Parses one JSON object; nothing but whitespace may follow it.
     *
     * @throws JsonException on malformed text
     */
    public JsonObject(String text) throws JsonException {
        // A null text would otherwise fail inside the parser with a NullPointerException on
        // text.length(); this keeps the failure a JsonException.
        if (text == null) {
            throw new JsonException("No JSON text");
        }
        Parser parser = new Parser(text);
        // After optional whitespace the text must start with '{'; end then rejects anything after
        // the closing brace, e.g. "{} x" throws "Trailing text at 3".
        parser.readObject(this);
        parser.end();
    }

    /** Stores a string; null is written as JSON null. */
    public void put(String key, String value) throws JsonException {
        set(key, value, false);
    }

    public void put(String key, JsonObject value) throws JsonException {
        set(key, value, false);
    }

    /**
     * The long is stored as its decimal text and flagged as a number, so put("n", 5) is written as
     * "n":5, not "n":"5".
     */
    public void put(String key, long value) throws JsonException {
        set(key, String.valueOf(value), true);
    }

    /** Stores the boolean true. */
    public void putFlag(String key) throws JsonException {
        set(key, Boolean.TRUE, false);
    }

    /** A new key goes to the end; an existing key keeps its place. */
    private void set(String key, Object value, boolean number) throws JsonException {
        // A null key would make the Hashtable throw, so it is refused here with a JsonException.
        if (key == null) {
            throw new JsonException("Null key");
        }
        if (!names.contains(key)) {
            names.addElement(key);
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // The flag is cleared for every non-number value, so replacing a number with a string
        // makes toString quote it.
        if (number) {
            numbers.put(key, Boolean.TRUE);
        } else {
            numbers.remove(key);
        }
    }

    /** @return the value, or null when the key is absent or its value is null */
    public Object get(String key) {
        // Hashtable.get throws on a null key, hence the guard.
        return key == null ? null : values.get(key);
    }

    public JsonObject getJsonObject(String key) throws JsonException {
        Object value = get(key);
        if (!(value instanceof JsonObject)) {
            throw new JsonException("No object: " + key);
        }
        return (JsonObject) value;
    }

    public JsonObject getObject(String key) throws JsonException {
        return getJsonObject(key);
    }

    public JsonArray getArray(String key) throws JsonException {
        Object value = get(key);
        if (!(value instanceof JsonArray)) {
            throw new JsonException("No array: " + key);
        }
        return (JsonArray) value;
    }

    /** @return a string, a number's text, or "true"/"false" */
    public String getString(String key) throws JsonException {
        Object value = get(key);
        // Numbers pass because they are stored as String; Boolean gives "true" or "false". A JSON
        // null or an absent key throws.
        if (!(value instanceof String || value instanceof Boolean)) {
            throw new JsonException("No string: " + key);
        }
        return value.toString();
    }

    /** Accepts true/false and the strings "true"/"false". */
    public boolean getBoolean(String key) throws JsonException {
        Object value = get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // The comparison ignores case, so "TRUE" and "False" are accepted.
        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) {
                return true;
            }
            if (((String) value).equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw new JsonException("No boolean: " + key);
    }

    /** True also for a key whose value is null. */
    public boolean has(String key) {
        return key != null && names.contains(key);
    }

    /** The keys in insertion order. */
    public Enumeration keys() {
        return names.elements();
    }

    /** Writes the object as compact JSON. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, key);
            sb.append(':');
            // A key whose value was null has no entry in values, so write gets null and emits
            // null.
            write(sb, values.get(key), numbers.containsKey(key));
        }
        return sb.append('}').toString();
    }

    /**
     * Shared with JsonArray. Only a non-number String is quoted; a number's text, a Boolean and a
     * nested JsonObject or JsonArray are written through toString, which recurses into nested
     * values.
     */
    static void write(StringBuffer sb, Object value, boolean number) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String && !number) {
            quote(sb, (String) value);
        } else {
            sb.append(value.toString());
        }
    }

    private static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20) {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int k = hex.length(); k < 4; k++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    /** A recursive-descent reader over one JSON text. */
    private static final class Parser {

        private final String text;

        /**
         * Index of the next unread character; error messages report it, so "Expected : at 5"
         * points at the sixth character.
         */
        private int pos;

        /** Set by readValue: the value read was a number. */
        private boolean number;

        Parser(String text) {
            this.text = text;
        }

        private JsonException error(String what) {
            return new JsonException(what + " at " + pos);
        }

        private void skipSpace() {
            // Only space, tab, newline and carriage return count as whitespace, the set JSON
            // allows.
            while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        /** Skips whitespace and returns the next character without consuming it. */
        private char peek() throws JsonException {
            skipSpace();
            if (pos >= text.length()) {
                throw error("Unexpected end");
            }
            return text.charAt(pos);
        }

        private void expect(char c) throws JsonException {
            if (peek() != c) {
                throw error("Expected " + c);
            }
            pos++;
        }

        void end() throws JsonException {
            skipSpace();
            if (pos < text.length()) {
                throw error("Trailing text");
            }
        }

        void readObject(JsonObject o) throws JsonException {
            expect('{');
            if (peek() == '}') {
                pos++;
                return;
            }
            while (true) {
                // A trailing comma such as {"a":1,} fails here, because after the comma the loop
                // needs another key.
                if (peek() != '"') {
                    throw error("Expected key");
                }
                String key = readString();
                expect(':');
                Object value = readValue();
                // The number flag is read straight after readValue, before anything else can
                // overwrite it.
                o.set(key, value, number);
                char c = peek();
                // The separator is consumed before it is checked; anything but ',' or '}' throws,
                // so each member must be followed by one of them.
                pos++;
                if (c == '}') {
                    return;
                }
                if (c != ',') {
                    throw error("Expected , or }");
                }
            }
        }

        private JsonArray readArray() throws JsonException {
            JsonArray a = new JsonArray();
            expect('[');
            if (peek() == ']') {
                pos++;
                return a;
            }
            while (true) {
                Object value = readValue();
                a.add(value, number);
                char c = peek();
                pos++;
                if (c == ']') {
                    return a;
                }
                if (c != ',') {
                    throw error("Expected , or ]");
                }
            }
        }

        private Object readValue() throws JsonException {
            char c = peek();
            number = false;
            if (c == '{') {
                JsonObject o = new JsonObject();
                readObject(o);
                // The nested reads leave number at the flag of their last value, so without this
                // reset {"a":{"b":1}} would mark "a" as a number.
                number = false;
                return o;
            } else if (c == '[') {
                JsonArray a = readArray();
                number = false;
                return a;
            } else if (c == '"') {
                return readString();
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                number = true;
                return readNumber();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                // Returning null makes set keep the key with no value, so has(key) is true while
                // get(key) returns null.
                return null;
            }
            throw error("Unexpected character");
        }

        private String readString() throws JsonException {
            StringBuffer sb = new StringBuffer();
            pos++; // the opening quote
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                // Raw characters below 0x20 must appear escaped inside a string.
                if (c < 0x20) {
                    throw error("Control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                c = text.charAt(pos++);
                switch (c) {
                case '"':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    int v = 0;
                    for (int k = 0; k < 4; k++) {
                        int d = pos < text.length()
                                ? "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(pos++)))
                                : -1;
                        if (d < 0) {
                            throw error("Bad \\u escape");
                        }
                        v = (v << 4) | d;
                    }
                    sb.append((char) v);
                    break;
                default:
                    throw error("Bad escape");
                }
            }
        }

        /** Reads -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? and returns its text. */
        private String readNumber() throws JsonException {
            int start = pos;
            if (at('-')) {
                pos++;
            }
            // A leading 0 takes no further digits here, so "01" reads as 0 and the following 1
            // then fails in readObject or readArray as a missing separator.
            if (at('0')) {
                pos++;
            } else if (digits() == 0) {
                throw error("Bad number");
            }
            if (at('.')) {
                pos++;
                if (digits() == 0) {
                    throw error("Bad number");
                }
            }
            if (at('e') || at('E')) {
                pos++;
                if (at('+') || at('-')) {
                    pos++;
                }
                if (digits() == 0) {
                    throw error("Bad number");
                }
            }
            // The number is returned as its text unchanged, e.g. -1.5e3 stays "-1.5e3", and is
            // never converted to a numeric type.
            return text.substring(start, pos);
        }

        private boolean at(char c) {
            return pos < text.length() && text.charAt(pos) == c;
        }

        private int digits() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            // The count of digits read lets callers demand at least one, e.g. after '.' or an
            // exponent sign.
            return pos - start;
        }
    }
}
