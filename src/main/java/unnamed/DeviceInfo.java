package unnamed;

import weltano.LampiroFB;

/**
 * What the vendor service is told about this phone, and the errors it is sent with the next
 * handshake.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;
    public String udid;
    public String deviceId;

    private DeviceInfo() {
        udid = SessionStore.getInstance().udid;
        deviceId = udid;
    }

    public static DeviceInfo getInstance() {
        if (instance == null) instance = new DeviceInfo();
        return instance;
    }

    public static String getLocale() {
        return Device.getLocale();
    }

    public static String getDeviceAgent() {
        return Device.getUserAgent();
    }

    /**
     * The MIDlet-Version of the application descriptor.
     */
    public static String getVersion() {
        String v = LampiroFB.instance != null ? LampiroFB.instance.getAppProperty("MIDlet-Version") : null;
        return v != null ? v : "";
    }

    /**
     * Keeps an error for the next handshake, which sends and then clears it.
     */
    public void record(String error) {
        SessionStore store = SessionStore.getInstance();
        String[] errors = new String[store.errors.length + 1];
        System.arraycopy(store.errors, 0, errors, 0, store.errors.length);
        errors[store.errors.length] = error;
        store.errors = errors;
        store.save();
    }
}
