/*
 * Stand-in (test double): the user, key and device data shared by the local HTTP and XMPP stand-ins.
 * Not part of the app. Files in stubs/data:
 *   users.txt  id|name|groups (comma separated)|status|avatar file   (one user a line, '#' comments)
 *   keys.txt   KEY|userId                                            (keys that work without a handshake)
 *   gateways.txt gateway jid   a transport in every user's roster (XmppSession answers presence to it)
 *   devices.txt udid|KEY|userId   connected devices, written by the stand-in so that they stay
 *              connected when it restarts (not in git)
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {
    public static final String DOMAIN = "chat.facebook.com";

    public static final class User {
        public final String id, name, status, avatar;
        public final List<String> groups;

        User(String id, String name, List<String> groups, String status, String avatar) {
            this.id = id;
            this.name = name;
            this.groups = groups;
            this.status = status;
            this.avatar = avatar;
        }

        public String jid() {
            return id + "@" + DOMAIN;
        }
    }

    private final File dir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> keys = new LinkedHashMap<>();          // key -> user id
    private final Map<String, String> deviceKeys = new LinkedHashMap<>();    // udid -> key
    private final List<String> gateways = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public Accounts(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : rows("users.txt", 5)) {
            List<String> groups = f[2].isEmpty() ? Collections.<String>emptyList() : Arrays.asList(f[2].split(","));
            users.put(f[0], new User(f[0], f[1], groups, f[3], f[4]));
        }
        for (String[] f : rows("keys.txt", 2)) keys.put(f[0], f[1]);
        for (String[] f : rows("gateways.txt", 1)) gateways.add(f[0]);
        for (String[] f : rows("devices.txt", 3)) {
            deviceKeys.put(f[0], f[1]);
            keys.put(f[1], f[2]);
        }
    }

    private void saveDevices() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : deviceKeys.entrySet()) {
            sb.append(e.getKey()).append('|').append(e.getValue()).append('|').append(keys.get(e.getValue())).append('\n');
        }
        try {
            Files.write(new File(dir, "devices.txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("cannot save devices.txt: " + e);
        }
    }

    private List<String[]> rows(String name, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = new File(dir, name);
        if (!f.exists()) return out;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] p = Arrays.copyOf(line.split("\\|", -1), n);
            for (int i = 0; i < n; i++) if (p[i] == null) p[i] = "";
            out.add(p);
        }
        return out;
    }

    public File dataDir() {
        return dir;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** The contacts of a user: every other user. */
    public synchronized List<User> rosterOf(String id) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (!u.id.equals(id)) out.add(u);
        return out;
    }

    /** The gateways (transport jids), in every user's roster. */
    public List<String> gateways() {
        return gateways;
    }

    /** The avatar image bytes of a user, or null. */
    public byte[] avatar(String id) throws IOException {
        User u = user(id);
        if (u == null || u.avatar.isEmpty()) return null;
        File f = new File(dir, u.avatar);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The user a session key belongs to, or null. */
    public synchronized String userForKey(String key) {
        return key == null ? null : keys.get(key);
    }

    public synchronized void seenDevice(String udid) {
        if (udid != null && !seen.contains(udid)) seen.add(udid);
    }

    public synchronized List<String> seenDevices() {
        return new ArrayList<>(seen);
    }

    /** The key of a connected device, or null when the device is not connected. */
    public synchronized String keyForDevice(String udid) {
        return deviceKeys.get(udid);
    }

    /** Connects a device to a user: the device's next handshake receives a new key. */
    public synchronized String connectDevice(String udid, String userId) {
        resetDevice(udid);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        String key = sb.toString();
        keys.put(key, userId);
        deviceKeys.put(udid, key);
        saveDevices();
        return key;
    }

    /** Drops the device's key, so that it must connect again. */
    public synchronized void resetDevice(String udid) {
        String old = deviceKeys.remove(udid);
        if (old != null) {
            keys.remove(old);
            saveDevices();
        }
    }
}
