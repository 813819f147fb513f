package unnamed;

import java.io.UnsupportedEncodingException;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.Vector;

/**
 * Device properties, the shared timer, UTF-8 and URL encoding.
 */
public final class Device {

    /** The one timer for background tasks. */
    public static final Timer timer = new Timer();

    private static final String HEX = "0123456789ABCDEF";

    private Device() {
    }

    public static String getUserAgent() {
        String platform = System.getProperty("microedition.platform");
        return platform != null ? platform : "J2ME";
    }

    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale != null ? locale : "en";
    }

    /**
     * URL-encodes the UTF-8 bytes of s: everything but A-Z a-z 0-9 - _ . ~ becomes %XX, so a
     * space is %20. Null gives "".
     */
    public static String encode(String s) {
        return encode(toBytes(s));
    }

    /** URL-encodes bytes as {@link #encode(String)} does. Null gives "". */
    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Escapes a path segment or query value of a room-service URL. */
    public static String escape(String s) {
        return encode(s);
    }

    /** Decodes %XX (UTF-8) and '+' as a space; a stray '%' stays as it is. Null gives null. */
    public static String unescape(String s) {
        return decode(s, true);
    }

    /** Makes a percent-encoded name readable; '+' stays, since names may contain it. */
    public static String decodeName(String s) {
        return decode(s, false);
    }

    private static String decode(String s, boolean plusIsSpace) {
        if (s == null) {
            return null;
        }
        byte[] b = toBytes(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length ? HEX.indexOf(Character.toUpperCase((char) b[i + 1])) : -1;
            int lo = i + 2 < b.length ? HEX.indexOf(Character.toUpperCase((char) b[i + 2])) : -1;
            if (b[i] == '%' && hi >= 0 && lo >= 0) {
                out.write((hi << 4) | lo);
                i += 2;
            } else if (b[i] == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                out.write(b[i]);
            }
        }
        return fromBytes(out.toByteArray());
    }

    /** Splits at every separator; empty parts are kept. */
    public static Vector split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, index));
            start = index + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /** The UTF-8 bytes of text. */
    public static byte[] convert(String text) {
        return toBytes(text);
    }

    /** The UTF-8 bytes of text; null gives no bytes. */
    public static byte[] toBytes(String text) {
        try {
            return text == null ? new byte[0] : text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    private static String fromBytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }
}
