package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-ins and then the MIDlet once per test run, in MicroEmulator's
 * headless host as the README's start does (the JVM's HTTP proxy is the HTTP stand-in), and drives
 * the app.
 */
final class App {
    /** A session key that the stand-in knows (stubs/data/keys.txt). */
    static final String ALICE = "alicekey0123456789";
    static standin.Main.Handle standIns;
    static Class firstScreen;
    /** The stand-ins' data (a copy that tests may change) and their analytics log. */
    static final File DATA = new File("target/standin-data");
    static final File LOG = new File("target/analytics.log");
    static final String ADS_OFF = "update.status=0\npromotional.ad_engine=NONE\n";

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (standIns != null) return;
        DATA.mkdirs();
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), new File(DATA, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The tests run without ads unless a test turns them on (AdTest).
        Files.write(new File(DATA, "handshake.properties").toPath(), ADS_OFF.getBytes());
        standIns = standin.Main.start(DATA, 0, 5222, LOG);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + standIns.httpPort());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad",
                new File("LampiroFB.jad").getAbsolutePath(), "weltano.LampiroFB"});
        waitFor(() -> Display.getInstance() != null && Display.getInstance().getMenuScreen() != null, 10000);
        firstScreen = screen().getClass();
    }

    static MenuScreen screen() {
        return Display.getInstance().getMenuScreen();
    }

    /** Logs the app in as alice, through the login screen, unless it already is. */
    static void login() throws Exception {
        start();
        if (screen() instanceof RegisterScreen) {
            RegisterScreen s = (RegisterScreen) screen();
            waitFor(() -> "OK".equals(s.statusCode) && s.containsChild(s.commandBar2), 10000);
            SessionStore.getInstance().sessionKey = ALICE;
            synchronized (Display.getLock()) {
                s.onItemActivated(RegisterScreen.getLoginCommand(s));
            }
        }
        waitFor(() -> screen() instanceof RosterScreen, 10000);
    }

    /** Waits until the condition holds; fails the test after ms milliseconds. */
    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
