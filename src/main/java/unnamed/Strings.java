/*
 * Loads the numbered string table from the UTF-8 resource /strings.txt on the first getInstance
 * call; get looks strings up by number.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The string table, read from the resource /strings.txt: one "id=text" line per string.
 */
public final class Strings {
    private static Strings instance;
    private Hashtable table = new Hashtable();

    private Strings() {
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // A line ends at a newline or at the end of input, so a last line with no newline
                // is still read; carriage returns are dropped, so CRLF files work.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Only lines with a key before the first '=' and not starting with '#' count.
                    // A key that is not a number throws, which ends loading and keeps the lines
                    // read before it. For example "12=Hi\nthere" maps 12 to a two-line text.
                    if (eq > 0 && !s.startsWith("#")) {
                        table.put(new Integer(Integer.parseInt(s.substring(0, eq).trim())), unescape(s.substring(eq + 1)));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
        }
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static Strings getInstance() {
        if (instance == null) instance = new Strings();
        return instance;
    }

    /**
     * Returns "" for an unknown id.
     */
    public String get(int id) {
        String s = (String) table.get(new Integer(id));
        return s != null ? s : "";
    }
}
