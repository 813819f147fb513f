/*
 * Stand-in (test double): the local HTTP server that plays the vendor handshake and connect page, the
 * room web service, the ad server and the analytics endpoint. Not part of the app.
 *
 * It is reached as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089), so request lines
 * carry absolute URLs ("GET http://host:port/path?q HTTP/1.1"); plain relative paths work too. It answers
 * by path:
 *   POST .../handshake                  vendor handshake (Handshake)
 *   GET  .../connect[?r=..|?udid=..][&user=ID]   connect page (Handshake)
 *   GET  /rooms[/ROOM]?action=..        room web service (RoomService)
 *   GET  /events                        pending room events of the caller (RoomService)
 *   GET  /generate?..                   ad: XML <a href=..><img src=../></a>
 *   GET  /img/FILE                      a .png/.gif file from the data directory
 *   GET  /click                         a plain page for the ad's click target
 *   GET  /__utm.gif?..                  analytics: 1x1 GIF, logs one line (stdout and the analytics log)
 * Anything else: 404. Each request is logged in one line to stdout.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class HttpStandIn {

    /** One parsed request. */
    static final class Request {
        String method = "", target = "", host = "", path = "", rawQuery = "";
        final Map<String, String> headers = new LinkedHashMap<>();   // lower-case names
        byte[] body = new byte[0];
        private Map<String, String> params;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Query parameters, form-decoded ('+' is a space), UTF-8; the first value of a name wins. */
        Map<String, String> params() {
            if (params == null) {
                params = new LinkedHashMap<>();
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = formDecode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
                    if (!params.containsKey(k)) params.put(k, v);
                }
            }
            return params;
        }

        String param(String name) {
            return params().get(name);
        }

        /** A query parameter with only %XX decoded: '+' stays '+' (base64 values sent unescaped). */
        String rawParam(String name) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) return percentDecode(pair.substring(eq + 1));
            }
            return null;
        }
    }

    /** One answer; note is appended to the request's log line. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        String note = "";

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(Object value) {
            return text(200, "application/json; charset=utf-8", Json.write(value));
        }

        Response note(String n) {
            note = n;
            return this;
        }
    }

    private static final byte[] GIF_1X1 =
            Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    private final Accounts accounts;
    private final int requestedPort;
    private final File analyticsLog;
    private final Handshake handshake;
    private final RoomService rooms;
    private final AtomicInteger adCount = new AtomicInteger();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile ServerSocket server;

    public HttpStandIn(Accounts accounts, int port, File analyticsLog) {
        this.accounts = accounts;
        this.requestedPort = port;
        this.analyticsLog = analyticsLog;
        this.handshake = new Handshake(accounts);
        this.rooms = new RoomService(accounts);
    }

    /** Binds 127.0.0.1:port and serves in background (daemon) threads. */
    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        server = ss;
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "http-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    /** The bound port (useful when started with port 0). */
    public int port() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    private void acceptLoop() {
        ServerSocket ss = server;
        while (!ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed()) log("accept failed: " + e);
                continue;
            }
            open.add(s);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(s);
                }
            }, "http-standin-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    // ---- HTTP/1.1 plumbing

    private void serve(Socket s) {
        try {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) break;
                if (line.isEmpty()) continue;
                Request req = new Request();
                String version = parseRequestLine(req, line);
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int c = h.indexOf(':');
                    if (c > 0) req.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                if (h == null) break;
                if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                req.body = readBody(in, req);
                if (req.host.isEmpty() && req.header("Host") != null) req.host = req.header("Host");

                Response resp;
                try {
                    resp = dispatch(req);
                } catch (Exception e) {
                    resp = Response.text(500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n").note(e.toString());
                }
                boolean close = version.equals("HTTP/1.0") || "close".equalsIgnoreCase(req.header("Connection"))
                        || "close".equalsIgnoreCase(req.header("Proxy-Connection"));
                writeResponse(out, req, resp, close);
                log(req.method + " " + req.host + req.path + (req.rawQuery.isEmpty() ? "" : "?" + req.rawQuery)
                        + " -> " + resp.status + (resp.note.isEmpty() ? "" : "  " + resp.note));
                if (close) break;
            }
        } catch (SocketTimeoutException | SocketException ignored) {
            // idle keep-alive connection timed out or was closed
        } catch (IOException e) {
            log("connection error: " + e);
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Fills method, host, path and query; returns the HTTP version. */
    private static String parseRequestLine(Request req, String line) {
        int sp = line.indexOf(' ');
        int last = line.lastIndexOf(" HTTP/");
        String version = "HTTP/1.1";
        String target;
        // A request line with no space is not rejected here: the whole line becomes the method,
        // the target becomes "/" and the version defaults to HTTP/1.1. HTTP/1.1 (RFC 9112) expects
        // a server to answer such an invalid request line with 400 Bad Request.
        if (sp < 0) {
            req.method = line;
            target = "/";
        } else {
            req.method = line.substring(0, sp);
            if (last > sp) {
                target = line.substring(sp + 1, last).trim();
                version = line.substring(last + 1).trim();
            } else {
                target = line.substring(sp + 1).trim();
            }
        }
        req.target = target;
        String rest = target;
        int scheme = rest.indexOf("://");
        if (scheme > 0 && scheme < 8) {
            rest = rest.substring(scheme + 3);
            int end = rest.length();
            for (char c : new char[] {'/', '?'}) {
                int k = rest.indexOf(c);
                if (k >= 0 && k < end) end = k;
            }
            req.host = rest.substring(0, end);
            rest = rest.substring(end);
        }
        int hash = rest.indexOf('#');
        if (hash >= 0) rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        req.path = q < 0 ? rest : rest.substring(0, q);
        req.rawQuery = q < 0 ? "" : rest.substring(q + 1);
        if (req.path.isEmpty()) req.path = "/";
        return version;
    }

    private static byte[] readBody(InputStream in, Request req) throws IOException {
        String te = req.header("Transfer-Encoding");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    String t;
                    while ((t = readLine(in)) != null && !t.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                copy(in, buf, size);
                readLine(in);
            }
        } else if (req.header("Content-Length") != null) {
            copy(in, buf, Integer.parseInt(req.header("Content-Length").trim()));
        }
        return buf.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream buf, int n) throws IOException {
        byte[] b = new byte[4096];
        while (n > 0) {
            int r = in.read(b, 0, Math.min(b.length, n));
            if (r < 0) throw new IOException("body shorter than announced");
            buf.write(b, 0, r);
            n -= r;
        }
    }

    /** One line up to CRLF or LF, as ISO-8859-1; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void writeResponse(OutputStream out, Request req, Response r, boolean close) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        h.append("Content-Type: ").append(r.type).append("\r\n");
        h.append("Content-Length: ").append(r.body.length).append("\r\n");
        h.append("Cache-Control: no-cache\r\n");
        h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(req.method)) out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    // ---- dispatch

    private Response dispatch(Request req) throws IOException {
        String p = req.path;
        if (p.endsWith("/handshake")) return handshake.handshake(req);
        if (p.equals("/connect") || p.endsWith("/connect")) return handshake.connectPage(req);
        if (p.equals("/rooms") || p.startsWith("/rooms/")) return rooms.rooms(req);
        if (p.equals("/events")) return rooms.events(req);
        if (p.equals("/generate")) return ad(req);
        if (p.equals("/click")) return Response.text(200, "text/html; charset=utf-8",
                "<html><body><p>Stand-in ad target (" + Handshake.html(req.rawQuery) + ").</p></body></html>");
        if (p.startsWith("/img/")) return image(p.substring(5));
        if (p.equals("/__utm.gif")) return analytics(req);
        return notFound();
    }

    static Response notFound() {
        return Response.text(404, "text/plain; charset=utf-8", "not found\n");
    }

    /** The ad XML that AdFetcher.decode reads; alternates between two images so a refresh shows. */
    private Response ad(Request req) {
        int n = adCount.getAndIncrement() % 2 + 1;
        String host = "ads.adnetwork.example";
        String xml = "<a href=\"http://" + host + "/click?ad=" + n + "\"><img src=\"http://" + host + "/img/ad" + n
                + ".png\"/></a>";
        return Response.text(200, "text/xml; charset=utf-8", xml)
                .note("ad" + n + " e=" + req.param("e") + " cw=" + req.param("cw") + " ch=" + req.param("ch")
                        + " di=" + req.param("di"));
    }

    private Response image(String name) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        if (!name.matches("[A-Za-z0-9_.-]+") || !(lower.endsWith(".png") || lower.endsWith(".gif"))) return notFound();
        File f = new File(accounts.dataDir(), name);
        if (!f.isFile()) return notFound();
        return new Response(200, lower.endsWith(".png") ? "image/png" : "image/gif", Files.readAllBytes(f.toPath()));
    }

    /** Answers a 1x1 GIF and logs the decoded values in one line (stdout and the analytics log). */
    private Response analytics(Request req) {
        StringBuilder line = new StringBuilder("analytics");
        Map<String, String> p = req.params();
        line.append(" page=").append(p.containsKey("utmp") ? p.get("utmp") : "");
        line.append(" event=").append(p.containsKey("utme") ? p.get("utme") : "");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equals("utmp") || e.getKey().equals("utme")) continue;
            line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        String text = line.toString();
        if (analyticsLog != null) {
            synchronized (this) {
                File parent = analyticsLog.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream fo = new FileOutputStream(analyticsLog, true)) {
                    fo.write((stamp() + " " + text + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log("cannot write " + analyticsLog + ": " + e);
                }
            }
        }
        return new Response(200, "image/gif", GIF_1X1).note(text);
    }

    // ---- helpers

    static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return percentDecode(s.replace('+', ' '));
        }
    }

    /** Decodes %XX (UTF-8) only; malformed escapes stay as they are. '+' is kept. */
    static String percentDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length() && isHex(s.charAt(k + 1)) && isHex(s.charAt(k + 2))) {
                b.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else {
                int cp = s.codePointAt(k);
                byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                k += Character.charCount(cp) - 1;
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Percent-encodes every byte outside A-Z a-z 0-9 - _ . ~ (UTF-8), as a URL escape would. */
    static String percentEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    private static String stamp() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    static void log(String line) {
        System.out.println(stamp() + " [http] " + line);
    }
}
