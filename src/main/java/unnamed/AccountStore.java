package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The phone numbers the user attached to contacts, by contact id, kept in the record store
 * "accounts".
 */
public final class AccountStore {
    private static AccountStore instance;
    private Hashtable numbers = new Hashtable();

    private AccountStore() {
        try {
            DataInputStream in = SessionConfig.read("accounts");
            for (int n = in.readInt(); n > 0; n--) {
                numbers.put(in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    public static AccountStore getInstance() {
        if (instance == null) instance = new AccountStore();
        return instance;
    }

    /**
     * Returns null when the contact has no number.
     */
    public String lookup(String contactId) {
        return (String) numbers.get(contactId);
    }

    /**
     * Stores the number and writes the store at once.
     */
    public void put(String contactId, String number) {
        numbers.put(contactId, number);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(numbers.size());
            for (Enumeration e = numbers.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) numbers.get(key));
            }
            SessionConfig.write("accounts", bytes);
        } catch (Exception e) {
        }
    }
}
