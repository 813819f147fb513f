/*
 * Stand-in (test double): the vendor handshake service and the browser connect page, served by
 * HttpStandIn. Not part of the app.
 *
 * Encoding (the app's HttpClient2): the app sends base64(UTF-8 JSON) with characters 1 and 6 swapped;
 * it decodes answers by swapping 1 and 6 back and base64-decoding. So decode = swap, then base64-decode;
 * encode = base64, then swap.
 *
 * POST .../handshake, multipart field "r" = encoded request JSON
 *   {device{udid,..}, client{..}, user{access_token}, action, type, errors{error1..}, connection{..}}
 * answers 200 {"r":"<encoded answer>"} with the answer
 *   {update{status,title,message,download_url}, session{access_token,use_tls},
 *    promotional{ad_type,ad_engine,ad_refresh,apps[{title,image_url,target_url}]}}
 * access_token is "a|KEY|b" when the device is connected (Accounts.keyForDevice), else "0|0-0|0".
 * type INSALL/INIT: by device; RESUME: by user.access_token; action or type RESET: resets the device.
 * update, use_tls, promotional and a forced HTTP status come from data/handshake.properties, read on
 * every request.
 *
 * GET .../connect?r=<encoded {device{udid,..},session{..}}>[&user=ID] and GET /connect[?udid=U&user=ID]:
 * a plain HTML page to connect a device to one of the users (Accounts.connectDevice).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class Handshake {
    static final String NO_SESSION = "0|0-0|0";

    private final Accounts accounts;

    Handshake(Accounts accounts) {
        this.accounts = accounts;
    }

    // ---- the app's obfuscation

    /** Text as the app's HttpClient2.decodeText reads it: base64 of the UTF-8, then chars 1 and 6 swapped. */
    static String encode(String text) {
        return swap(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses the app's HttpClient2.encodeText: swap chars 1 and 6, then base64-decode (UTF-8). */
    static String decode(String encoded) {
        String b = swap(encoded.trim()).replace('-', '+').replace('_', '/');
        return new String(Base64.getMimeDecoder().decode(b), StandardCharsets.UTF_8);
    }

    static String swap(String t) {
        if (t.length() < 7) throw new IllegalArgumentException("encoded text shorter than 7 characters");
        char[] c = t.toCharArray();
        char x = c[1];
        c[1] = c[6];
        c[6] = x;
        return new String(c);
    }

    // ---- handshake

    /** The last handshake request, decoded (tests read what the app sent). */
    public static volatile Map<String, Object> lastRequest;

    HttpStandIn.Response handshake(HttpStandIn.Request req) throws IOException {
        if (!"POST".equals(req.method)) {
            return HttpStandIn.Response.text(405, "text/plain; charset=utf-8", "POST only\n").note("handshake needs POST");
        }
        Properties p = settings();
        int forced = number(p, "http_status", 200);
        if (forced != 200) {
            return HttpStandIn.Response.text(forced, "text/plain; charset=utf-8", "forced by handshake.properties\n")
                    .note("handshake: http_status=" + forced + " from handshake.properties");
        }
        String r = formField(req, "r");
        if (r == null || r.isEmpty()) {
            return HttpStandIn.Response.text(400, "text/plain; charset=utf-8", "no field r\n").note("handshake: no field r");
        }
        Map<String, Object> in;
        try {
            in = Json.parseObject(decode(r));
        } catch (RuntimeException e) {
            return HttpStandIn.Response.text(400, "text/plain; charset=utf-8", "cannot decode r\n")
                    .note("handshake: cannot decode r (" + e.getMessage() + ")");
        }
        lastRequest = in;
        String udid = Json.str(Json.child(in, "device"), "udid");
        String action = Json.str(in, "action");
        String type = Json.str(in, "type");
        String token = Json.str(Json.child(in, "user"), "access_token");
        if (!udid.isEmpty()) accounts.seenDevice(udid);

        String session;
        String what;
        if (action.equals("RESET") || type.equals("RESET")) {
            accounts.resetDevice(udid);
            session = NO_SESSION;
            what = "device reset";
        } else if (type.equals("RESUME")) {
            String user = accounts.userForKey(token);
            session = user == null ? NO_SESSION : "a|" + token + "|b";
            what = user == null ? "unknown key " + token : "key of " + user;
        } else {
            String key = udid.isEmpty() ? null : accounts.keyForDevice(udid);
            session = key == null ? NO_SESSION : "a|" + key + "|b";
            what = key == null ? "device not connected" : "key of " + accounts.userForKey(key);
        }

        List<Object> apps = new ArrayList<>();
        for (int n = 1; p.getProperty("promotional.app." + n + ".title") != null; n++) {
            String k = "promotional.app." + n + ".";
            apps.add(Json.obj("title", p.getProperty(k + "title"), "image_url", p.getProperty(k + "image_url", ""),
                    "target_url", p.getProperty(k + "target_url", "")));
        }
        Map<String, Object> answer = Json.obj(
                "update", Json.obj(
                        "status", p.getProperty("update.status", "0").trim(),
                        "title", p.getProperty("update.title", ""),
                        "message", p.getProperty("update.message", ""),
                        "download_url", p.getProperty("update.download_url", "")),
                "session", Json.obj(
                        "access_token", session,
                        "use_tls", Boolean.valueOf(p.getProperty("session.use_tls", "false").trim())),
                "promotional", Json.obj(
                        "ad_type", p.getProperty("promotional.ad_type", "3").trim(),
                        "ad_engine", p.getProperty("promotional.ad_engine", "WELTANO").trim(),
                        "ad_refresh", p.getProperty("promotional.ad_refresh", "5").trim(),
                        "apps", apps));

        Map<String, Object> errors = Json.child(in, "errors");
        String note = "handshake " + action + "/" + type + " udid=" + udid + " -> " + session + " (" + what + ")"
                + " update=" + p.getProperty("update.status", "0").trim()
                + (errors.isEmpty() ? "" : " app-errors=" + Json.write(errors));
        return HttpStandIn.Response.json(Json.obj("r", encode(Json.write(answer)))).note(note);
    }

    /** handshake.properties from the data directory, read fresh (empty when missing). */
    private Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(accounts.dataDir(), "handshake.properties");
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static int number(Properties p, String key, int dflt) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(dflt)).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * The named field of a multipart/form-data body (none without the closing delimiter, as a strict
     * parser reads it), or of a url-encoded form, or else the whole body.
     */
    static String formField(HttpStandIn.Request req, String name) {
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String ct = req.header("Content-Type");
        ct = ct == null ? "" : ct;
        int b = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && b >= 0) {
            String boundary = ct.substring(b + 9).trim();
            int semi = boundary.indexOf(';');
            if (semi >= 0) boundary = boundary.substring(0, semi).trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            if (!body.contains("--" + boundary + "--")) return null;
            for (String part : body.split(java.util.regex.Pattern.quote("--" + boundary))) {
                int end = part.indexOf("\r\n\r\n");
                int skip = 4;
                if (end < 0) {
                    end = part.indexOf("\n\n");
                    skip = 2;
                }
                if (end < 0) continue;
                String headers = part.substring(0, end);
                if (headers.contains("name=\"" + name + "\"") || headers.contains("name=" + name + ";")
                        || headers.endsWith("name=" + name)) {
                    return part.substring(end + skip).trim();
                }
            }
            return null;
        }
        if (ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                if (pair.startsWith(name + "=")) return HttpStandIn.percentDecode(pair.substring(name.length() + 1).trim());
            }
            return null;
        }
        String t = body.trim();
        return t.startsWith(name + "=") ? t.substring(name.length() + 1) : t;
    }

    // ---- connect page

    HttpStandIn.Response connectPage(HttpStandIn.Request req) {
        String r = req.rawParam("r");
        String udid = req.param("udid");
        String user = req.param("user");
        String back;   // the query that identifies the device on this page's links
        if (r != null) {
            try {
                udid = Json.str(Json.child(Json.parseObject(decode(r)), "device"), "udid");
            } catch (RuntimeException e) {
                return page(400, "Connect", "<p>The parameter r cannot be read: " + html(String.valueOf(e.getMessage()))
                        + "</p>").note("connect: bad r");
            }
            back = "?r=" + HttpStandIn.percentEncode(r);
        } else {
            back = udid == null ? null : "?udid=" + HttpStandIn.percentEncode(udid);
        }

        if (udid == null || udid.isEmpty()) {
            if (r != null) return page(400, "Connect", "<p>The device sent no udid.</p>").note("connect: no udid");
            StringBuilder sb = new StringBuilder();
            List<String> devices = accounts.seenDevices();
            if (devices.isEmpty()) sb.append("<p>No device has made a handshake yet.</p>\n");
            for (String d : devices) {
                sb.append("<h2>Device ").append(html(d)).append("</h2>\n").append(deviceState(d))
                        .append(userLinks("?udid=" + HttpStandIn.percentEncode(d)));
            }
            return page(200, "Connect a device", sb.toString()).note("connect: " + devices.size() + " device(s) listed");
        }

        accounts.seenDevice(udid);
        if (user != null) {
            Accounts.User u = accounts.user(user);
            if (u == null) {
                return page(400, "Connect", "<p>Unknown user " + html(user) + ".</p>" + userLinks(back))
                        .note("connect: unknown user " + user);
            }
            accounts.connectDevice(udid, u.id);
            return page(200, "Connected", "<p>Device " + html(udid) + " is now connected to " + html(u.name) + " ("
                    + html(u.id) + ").</p>\n<p>Start the app again to log in.</p>\n")
                    .note("connect: udid=" + udid + " -> " + u.id);
        }
        return page(200, "Connect this device", "<p>Device " + html(udid) + "</p>\n" + deviceState(udid) + userLinks(back))
                .note("connect: choose a user for udid=" + udid);
    }

    private String deviceState(String udid) {
        String key = accounts.keyForDevice(udid);
        String user = key == null ? null : accounts.userForKey(key);
        return "<p>" + (user == null ? "Not connected." : "Connected to " + html(user) + ".") + "</p>\n";
    }

    private String userLinks(String query) {
        StringBuilder sb = new StringBuilder("<p>Connect as:</p>\n<ul>\n");
        for (Accounts.User u : accounts.users()) {
            sb.append("<li><a href=\"").append(html(query)).append("&amp;user=").append(HttpStandIn.percentEncode(u.id))
                    .append("\">").append(html(u.name)).append(" (").append(html(u.id)).append(")</a></li>\n");
        }
        return sb.append("</ul>\n").toString();
    }

    private static HttpStandIn.Response page(int status, String title, String content) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head>\n<body>\n<h1>" + html(title) + "</h1>\n" + content
                + "<p><small>Local stand-in page (test double).</small></p>\n</body></html>\n";
        return HttpStandIn.Response.text(status, "text/html; charset=utf-8", html);
    }

    static String html(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
