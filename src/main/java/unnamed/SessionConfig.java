/*
 * Keeps byte-array values under string keys made from byte keys, loaded once from the first record
 * of the record store "config2" when getInstance first builds the single instance. store() changes
 * only the in-memory table, so a value survives a restart only if commit() runs afterwards and
 * writes the whole table back. The record holds a count, then key, length and bytes for each
 * entry. read() and write() also serve SessionStore for its own store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Values stored by byte key in the record store "config2"; store() keeps them in memory until
 * commit() writes them.
 */
public final class SessionConfig {
    public static String sessionKey;
    public static String groupsKey = "groups";
    private static SessionConfig instance;
    private Hashtable values = new Hashtable();

    private SessionConfig() {
        try {
            DataInputStream in = read("config2");
            // Reads the format commit() writes; any failure, such as an empty store or a cut-short
            // record, ends the read and keeps only the entries put before it.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                values.put(key, value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first record of a record store; throws when there is none.
     */
    static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // The stream wraps the array getRecord returned, so the store can be closed before the
            // caller reads; a store with no record 1 makes getRecord throw.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Replaces the first record of a record store.
     */
    static void write(String store, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // In a new store addRecord gives the first record id 1, which read() then finds.
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static SessionConfig getInstance() {
        if (instance == null) instance = new SessionConfig();
        return instance;
    }

    /**
     * Returns null for a key never stored.
     */
    public byte[] load(byte[] key) {
        // Keys go through new String in both load and store, so the same key bytes reach the same
        // entry.
        return (byte[]) values.get(new String(key));
    }

    public void store(byte[] key, byte[] value) {
        values.put(new String(key), value);
    }

    public void commit() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                byte[] value = (byte[]) values.get(key);
                out.writeUTF(key);
                out.writeInt(value.length);
                out.write(value);
            }
            write("config2", bytes);
        } catch (Exception e) {
        }
    }
}
