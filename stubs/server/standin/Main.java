/*
 * Stand-in (test double): starts the local HTTP stand-in (HttpStandIn) and the XMPP stand-in
 * (XmppServer) in one JVM, sharing one Accounts. Not part of the app.
 *
 *   java -cp CLASSES standin.Main [--data DIR] [--http PORT] [--xmpp PORT] [--analytics-log FILE]
 * Defaults: --data stubs/data, --http 8089, --xmpp 5222, --analytics-log <data dir>/../analytics.log.
 * Tests start them in-process with Main.start(dataDir, httpPort, xmppPort) and stop the handle.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public final class Main {

    /** The running stand-ins. */
    public static final class Handle {
        private final HttpStandIn http;
        private final XmppServer xmpp;
        private final Accounts accounts;

        Handle(HttpStandIn http, XmppServer xmpp, Accounts accounts) {
            this.http = http;
            this.xmpp = xmpp;
            this.accounts = accounts;
        }

        /** The bound HTTP port (differs from the one asked for only when that was 0). */
        public int httpPort() {
            return http.port();
        }

        public Accounts accounts() {
            return accounts;
        }

        public void stop() {
            xmpp.stop();
            http.stop();
        }
    }

    private Main() {
    }

    /** Starts both stand-ins; the analytics log is analytics.log next to the data directory. */
    public static Handle start(File dataDir, int httpPort, int xmppPort) throws IOException {
        return start(dataDir, httpPort, xmppPort, new File(dataDir.getAbsoluteFile().getParentFile(), "analytics.log"));
    }

    public static Handle start(File dataDir, int httpPort, int xmppPort, File analyticsLog) throws IOException {
        Accounts accounts = new Accounts(dataDir);
        HttpStandIn http = new HttpStandIn(accounts, httpPort, analyticsLog);
        http.start();
        XmppServer xmpp = new XmppServer(accounts, xmppPort);
        try {
            xmpp.start();
        } catch (IOException | RuntimeException e) {
            http.stop();
            throw e;
        }
        return new Handle(http, xmpp, accounts);
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stubs/data");
        int httpPort = 8089;
        int xmppPort = 5222;
        File analyticsLog = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 >= args.length) usage("missing value for " + a);
            String v = args[++i];
            switch (a) {
                case "--data": data = new File(v); break;
                case "--http": httpPort = Integer.parseInt(v); break;
                case "--xmpp": xmppPort = Integer.parseInt(v); break;
                case "--analytics-log": analyticsLog = new File(v); break;
                default: usage("unknown option " + a);
            }
        }
        if (!data.isDirectory()) usage("no data directory " + data.getAbsolutePath());
        if (analyticsLog == null) analyticsLog = new File(data.getAbsoluteFile().getParentFile(), "analytics.log");
        final Handle h = start(data, httpPort, xmppPort, analyticsLog);
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                h.stop();
                done.countDown();
            }
        }));
        System.out.println("stand-ins ready: http 127.0.0.1:" + h.httpPort() + " (use as HTTP proxy), xmpp port "
                + xmppPort + ", data " + data.getAbsolutePath() + ", analytics log " + analyticsLog.getAbsolutePath());
        done.await();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: standin.Main [--data DIR] [--http PORT] [--xmpp PORT] [--analytics-log FILE]");
        System.exit(2);
    }
}
