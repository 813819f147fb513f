package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * What the app keeps between runs for the vendor service, in the record store "session": the
 * session key, the device id, the errors to report with the next handshake and the last
 * connection's type and length.
 */
public final class SessionStore {
    private static SessionStore instance;
    public String sessionKey = "";
    public String udid;
    public String[] errors = new String[0];
    public String connectionType = "";
    public long duration = 0;
    public String language = "";
    public boolean showAvatars = true;

    private SessionStore() {
        try {
            DataInputStream in = SessionConfig.read("session");
            sessionKey = in.readUTF();
            udid = in.readUTF();
            errors = new String[in.readInt()];
            for (int i = 0; i < errors.length; i++) errors[i] = in.readUTF();
            connectionType = in.readUTF();
            duration = in.readLong();
            language = in.readUTF();
            showAvatars = in.readBoolean();
        } catch (Exception e) {
        }
        if (udid == null) {
            udid = AdSessionManager.generateUdid();
            save();
        }
    }

    public static SessionStore getInstance() {
        if (instance == null) instance = new SessionStore();
        return instance;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(sessionKey == null ? "" : sessionKey);
            out.writeUTF(udid);
            out.writeInt(errors.length);
            for (int i = 0; i < errors.length; i++) out.writeUTF(errors[i] == null ? "" : errors[i]);
            out.writeUTF(connectionType == null ? "" : connectionType);
            out.writeLong(duration);
            out.writeUTF(language == null ? "" : language);
            out.writeBoolean(showAvatars);
            SessionConfig.write("session", bytes);
        } catch (Exception e) {
        }
    }

    /**
     * Drops the errors once the handshake has sent them.
     */
    public void clearErrors() {
        errors = new String[0];
        save();
    }
}
