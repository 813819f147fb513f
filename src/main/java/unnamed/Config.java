/*
 * Keeps login settings as short keys mapped to strings, loaded once from the "config" record and
 * written back whole on every change. The record holds an int count followed by that many pairs of
 * a short key and a UTF string, which the constructor reads and put writes in the same layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The login settings, kept in the record store "config".
 */
public final class Config {
    public static final String SERVER_HOST = "chat.facebook.com";
    public static final int PORT = 5222;
    public static final short USER_KEY = 1;
    public static final short PASSWORD_KEY = 2;
    public static final short EMAIL_KEY = 3;
    public static final short CONNECTING_SERVER_KEY = 4;
    public static final short TLS_KEY = 5;
    public static final String TLS_ON = "1";
    private static Config instance;
    private Hashtable values = new Hashtable();

    private Config() {
        try {
            DataInputStream in = SessionConfig.read("config");
            // Reads count then pairs; if reading fails midway, the pairs read so far stay and the
            // error is dropped.
            for (int n = in.readInt(); n > 0; n--) {
                values.put(new Short(in.readShort()), in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    public static Config getInstance() {
        // Created on first call, so the record is read once and later calls share it.
        if (instance == null) instance = new Config();
        return instance;
    }

    /**
     * Returns null for a key never set.
     */
    public String get(short key) {
        return (String) values.get(new Short(key));
    }

    public void put(short key, String value) {
        // Null becomes "" because a Hashtable refuses null values and writeUTF needs a string.
        values.put(new Short(key), value == null ? "" : value);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                Short k = (Short) e.nextElement();
                out.writeShort(k.shortValue());
                out.writeUTF((String) values.get(k));
            }
            // If writing fails, the new value stays in memory but is lost at next start.
            SessionConfig.write("config", bytes);
        } catch (Exception e) {
        }
    }

    /**
     * True for right-to-left languages.
     */
    public boolean isRightToLeft() {
        String locale = Device.getLocale();
        // "iw" is Java's older code for Hebrew.
        return locale.startsWith("he") || locale.startsWith("iw") || locale.startsWith("ar");
    }
}
