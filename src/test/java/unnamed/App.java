package unnamed;

import java.io.File;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test run in MicroEmulator's headless host, as the README's
 * start does, and drives it with keys.
 */
final class App {
    private static boolean started;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad",
                new File("LampiroFB.jad").getAbsolutePath(), "weltano.LampiroFB"});
        waitFor(() -> Display.getInstance() != null && Display.getInstance().getMenuScreen() != null, 10000);
    }

    static MenuScreen screen() {
        return Display.getInstance().getMenuScreen();
    }

    static void key(int code) {
        Display.getInstance().keyPressed(code);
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
