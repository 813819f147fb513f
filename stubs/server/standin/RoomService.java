/*
 * Stand-in (test double): the room web service at http://203.0.113.10:<port>, served by HttpStandIn.
 * Not part of the app. It keeps rooms (name, password, private flag, members with nick and user id,
 * messages) and a queue of events for every caller, in memory.
 *
 * The caller is identified by the header "Cookie: key=KEY" or a "key=KEY" query parameter
 * (Accounts.userForKey); without a known key the answer is 403 {"result":"error","reason":"not-authorized"}.
 * Room names and nicks in answers are percent-escaped (the app runs Device.unescape on them); ids and
 * texts are plain.
 *
 *   GET /rooms/ROOM?action=join&nick=N          {"result":"ok"}; creates a missing (public) room;
 *                                               "join" event {nick,jid} to the other members
 *   GET /rooms/ROOM?action=get_members          {"members":[{"nick","jid"}]}   (jid = user id)
 *   GET /rooms/ROOM?action=get_messages&limit=N {"messages":[{"from","nick","text"}]}  last N (default 15)
 *   GET /rooms/ROOM?action=leave                {"result":"ok"}; "leave" event to the others
 *   GET /rooms?action=create&name=R&private=true[&password=P]
 *                                               {"result":"ok"} or {"result":"error","reason":"conflict"}
 *   GET /rooms/ROOM?action=post&message=T       "message" event {from,nick,text} to the other members
 *   GET /rooms/ROOM?action=post&message=T&type=private&to=USER
 *                                               "private-message" event {from,nick,text} to USER
 *   GET /rooms/ROOM?action=invite&jid=USER      {"result":"ok"} (recorded and logged)
 *   GET /rooms?action=search[&type=public|private|all][&limit=N][&start=I][&end=J]
 *                                               {"rooms":[{"name","users","private"}]}
 *   GET /events                                 {"events":[{"type","room","data":{..}}]}, then cleared
 * Other failures: {"result":"error","reason":"bad-request|item-not-found|not-joined|not-authorized"}.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RoomService {
    private static final int KEEP_MESSAGES = 200;
    private static final int KEEP_EVENTS = 500;

    private static final class Member {
        final String key, userId;
        String nick;

        Member(String key, String userId, String nick) {
            this.key = key;
            this.userId = userId;
            this.nick = nick;
        }
    }

    private static final class Room {
        final String name;
        final String owner;
        String password = "";
        boolean priv;
        final Map<String, Member> members = new LinkedHashMap<>();   // by key
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Set<String> invited = new LinkedHashSet<>();

        Room(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    private final Accounts accounts;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();                 // key -> user id
    private final Map<String, List<Map<String, Object>>> events = new LinkedHashMap<>(); // key -> events

    RoomService(Accounts accounts) {
        this.accounts = accounts;
    }

    private static HttpStandIn.Response ok(String note) {
        return HttpStandIn.Response.json(Json.obj("result", "ok")).note(note);
    }

    private static HttpStandIn.Response error(String reason, String note) {
        return HttpStandIn.Response.json(Json.obj("result", "error", "reason", reason)).note(note + " -> " + reason);
    }

    /** The caller's key from "Cookie: key=.." or the key parameter. */
    private static String keyOf(HttpStandIn.Request req) {
        String cookie = req.header("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String t = c.trim();
                if (t.startsWith("key=")) return t.substring(4).trim();
            }
        }
        return req.param("key");
    }

    /** The user of the caller's key, remembering the session; null when unknown. */
    private String caller(HttpStandIn.Request req, String[] keyOut) {
        String key = keyOf(req);
        String user = accounts.userForKey(key);
        if (user == null) return null;
        keyOut[0] = key;
        sessions.put(key, user);
        return user;
    }

    synchronized HttpStandIn.Response events(HttpStandIn.Request req) {
        String[] key = new String[1];
        String user = caller(req, key);
        if (user == null) return forbidden(req);
        dropStaleMembers();
        List<Map<String, Object>> q = events.remove(key[0]);
        if (q == null) q = new ArrayList<>();
        return HttpStandIn.Response.json(Json.obj("events", q))
                .note("events of " + user + ": " + q.size() + (q.isEmpty() ? "" : " " + Json.write(q)));
    }

    synchronized HttpStandIn.Response rooms(HttpStandIn.Request req) {
        String[] keyHolder = new String[1];
        String user = caller(req, keyHolder);
        if (user == null) return forbidden(req);
        String key = keyHolder[0];
        dropStaleMembers();
        String action = req.param("action");
        action = action == null ? "" : action;
        String name = req.path.length() > "/rooms/".length() ? HttpStandIn.percentDecode(req.path.substring(7)) : null;
        String what = user + " " + action + (name == null ? "" : " " + name);

        if (name == null) {
            if (action.equals("create")) return create(req, user, what);
            if (action.equals("search")) return search(req, key, user, what);
            return error("bad-request", what);
        }
        Room room = rooms.get(name);
        if (action.equals("join")) return join(req, room, name, key, user, what);
        if (room == null) return error("item-not-found", what);
        Member me = room.members.get(key);
        switch (action) {
            case "get_members": {
                List<Object> list = new ArrayList<>();
                for (Member m : room.members.values()) list.add(Json.obj("nick", esc(m.nick), "jid", m.userId));
                return HttpStandIn.Response.json(Json.obj("members", list)).note(what + " -> " + list.size());
            }
            case "get_messages": {
                int limit = 15;
                try {
                    if (req.param("limit") != null) limit = Integer.parseInt(req.param("limit").trim());
                } catch (NumberFormatException ignored) {
                    // default
                }
                if (limit < 0) limit = 15;
                int from = Math.max(0, room.messages.size() - limit);
                List<Object> list = new ArrayList<Object>(room.messages.subList(from, room.messages.size()));
                return HttpStandIn.Response.json(Json.obj("messages", list)).note(what + " -> " + list.size());
            }
            case "leave": {
                if (me == null) return error("not-joined", what);
                room.members.remove(key);
                announce(room, key, "leave", me);
                return ok(what);
            }
            case "post":
                return post(req, room, me, what);
            case "invite": {
                String invitee = userId(req.param("jid"));
                if (invitee == null || accounts.user(invitee) == null) return error("item-not-found", what + " " + req.param("jid"));
                room.invited.add(invitee);
                return ok(what + " " + invitee);
            }
            default:
                return error("bad-request", what);
        }
    }

    private HttpStandIn.Response join(HttpStandIn.Request req, Room room, String name, String key, String user, String what) {
        String nick = req.param("nick");
        if (nick == null || nick.isEmpty()) nick = user;
        what = what + " as " + nick;
        if (room == null) {
            room = new Room(name, user);
            rooms.put(name, room);
            what += " (new public room)";
        } else {
            String pw = req.param("password");
            if (pw != null && !room.password.isEmpty() && !room.password.equals(pw)) return error("not-authorized", what);
            if (pw == null && !room.password.isEmpty()) what += " (room has a password; none sent)";
        }
        for (Member m : room.members.values()) {
            if (m.nick.equals(nick) && !m.userId.equals(user)) return error("conflict", what);
        }
        Member me = room.members.get(key);
        if (me != null && me.nick.equals(nick)) return ok(what + " (already joined)");
        if (me != null) {
            announce(room, key, "leave", me);
            me.nick = nick;
        } else {
            me = new Member(key, user, nick);
            room.members.put(key, me);
        }
        announce(room, key, "join", me);
        return ok(what);
    }

    private HttpStandIn.Response create(HttpStandIn.Request req, String user, String what) {
        String name = req.param("name");
        if (name == null || name.isEmpty()) return error("bad-request", what);
        what = what + " " + name;
        if (rooms.containsKey(name)) return error("conflict", what);
        Room room = new Room(name, user);
        room.priv = "true".equalsIgnoreCase(req.param("private"));
        room.password = req.param("password") == null ? "" : req.param("password");
        room.invited.add(user);
        rooms.put(name, room);
        return ok(what + (room.priv ? " private" : " public") + (room.password.isEmpty() ? "" : " with password"));
    }

    private HttpStandIn.Response post(HttpStandIn.Request req, Room room, Member me, String what) {
        if (me == null) return error("not-joined", what);
        String text = req.param("message");
        if (text == null) return error("bad-request", what);
        Map<String, Object> data = Json.obj("from", me.userId, "nick", esc(me.nick), "text", text);
        if ("private".equals(req.param("type"))) {
            String to = userId(req.param("to"));
            if (to == null) return error("bad-request", what);
            int n = 0;
            for (Map.Entry<String, String> s : sessions.entrySet()) {
                if (s.getValue().equals(to) && !s.getKey().equals(me.key)) {
                    queue(s.getKey(), event("private-message", room, data));
                    n++;
                }
            }
            if (n == 0) return error("item-not-found", what + " to " + to);
            return ok(what + " private to " + to + ": " + text);
        }
        room.messages.add(data);
        while (room.messages.size() > KEEP_MESSAGES) room.messages.remove(0);
        for (Member m : room.members.values()) {
            if (!m.key.equals(me.key)) queue(m.key, event("message", room, data));
        }
        return ok(what + ": " + text);
    }

    private HttpStandIn.Response search(HttpStandIn.Request req, String key, String user, String what) {
        String type = req.param("type") == null ? "all" : req.param("type");
        List<Object> found = new ArrayList<>();
        for (Room r : rooms.values()) {
            boolean visible = !r.priv || r.members.containsKey(key) || r.invited.contains(user);
            boolean wanted = type.equals("public") ? !r.priv : type.equals("private") ? r.priv : true;
            if (visible && wanted) {
                found.add(Json.obj("name", r.name, "users", String.valueOf(r.members.size()), "private",
                        String.valueOf(r.priv)));
            }
        }
        int start = number(req.param("start"), 0);
        int end = number(req.param("end"), found.size());
        int limit = number(req.param("limit"), found.size());
        start = Math.max(0, Math.min(start, found.size()));
        end = Math.max(start, Math.min(end, found.size()));
        end = Math.min(end, start + Math.max(0, limit));
        List<Object> page = new ArrayList<>(found.subList(start, end));
        return HttpStandIn.Response.json(Json.obj("rooms", page)).note(what + " type=" + type + " -> " + page.size());
    }

    private static int number(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Queues a join or leave event about member m for every other member of the room. */
    private void announce(Room room, String exceptKey, String type, Member m) {
        Map<String, Object> data = Json.obj("nick", esc(m.nick), "jid", m.userId);
        for (Member o : room.members.values()) {
            if (!o.key.equals(exceptKey)) queue(o.key, event(type, room, data));
        }
    }

    private static Map<String, Object> event(String type, Room room, Map<String, Object> data) {
        return Json.obj("type", type, "room", esc(room.name), "data", data);
    }

    private void queue(String key, Map<String, Object> event) {
        List<Map<String, Object>> q = events.get(key);
        if (q == null) events.put(key, q = new ArrayList<>());
        q.add(event);
        while (q.size() > KEEP_EVENTS) q.remove(0);
    }

    /** Members whose key no longer works (the device reconnected or was reset) leave their rooms. */
    private void dropStaleMembers() {
        for (Room r : rooms.values()) {
            for (Member m : new ArrayList<>(r.members.values())) {
                if (accounts.userForKey(m.key) == null) {
                    r.members.remove(m.key);
                    announce(r, m.key, "leave", m);
                }
            }
        }
        for (String k : new ArrayList<>(sessions.keySet())) {
            if (accounts.userForKey(k) == null) {
                sessions.remove(k);
                events.remove(k);
            }
        }
    }

    /** A user id from "bob", "bob@host", "bob@host/res" or an XMPP-escaped "bob\40host". */
    private static String userId(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        // Of the XEP-0106 JID escapes only \40 is turned back into '@'; others, such as \20 for a
        // space, stay as written, and then everything from '@' or '/' on is cut off, so
        // bob\40host/res gives bob.
        String t = s.trim().replace("\\40", "@");
        int at = t.indexOf('@');
        if (at >= 0) t = t.substring(0, at);
        int slash = t.indexOf('/');
        if (slash >= 0) t = t.substring(0, slash);
        return t;
    }

    private static String esc(String s) {
        return HttpStandIn.percentEncode(s);
    }

    private static HttpStandIn.Response forbidden(HttpStandIn.Request req) {
        String key = keyOf(req);
        return new HttpStandIn.Response(403, "application/json; charset=utf-8",
                Json.write(Json.obj("result", "error", "reason", "not-authorized")).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .note(key == null ? "no key (Cookie: key=.. or key=..)" : "unknown key " + key);
    }
}
