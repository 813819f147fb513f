/*
 * Runs the app's lifecycle. startApp sets up the shared Display once, gives text prompts their
 * cancel and OK labels and shows the registration screen; onConnected later swaps that screen for
 * the roster. The constructor stores the static instance, which lets quit reach exit from
 * anywhere. exit runs destroyApp, which closes the Bootstrap, and then notifies the platform.
 */
package weltano;

import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.Display;
import unnamed.RosterScreen;
import unnamed.RegisterScreen;
import unnamed.TextPrompt;
import unnamed.Theme;

/**
 * The MIDlet: creates the canvas and opens the login screen.
 */
public final class LampiroFB extends MIDlet {
    /**
     * Set by the constructor; quit dereferences it, so quit must not run before the MIDlet is
     * constructed.
     */
    public static LampiroFB instance;

    public LampiroFB() {
        instance = this;
    }

    protected void startApp() {
        // startApp also runs again after a pause; an existing Display means the screens are
        // already built, so nothing is set up twice.
        if (Display.getInstance() != null) return;
        Display.init(this);
        TextPrompt.setCommands(Theme.cancelLabel, Theme.okLabel);
        Display.getInstance().showScreen(RegisterScreen.getInstance(), null);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Bootstrap.instance().close();
    }

    public void exit(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }

    public static void quit() {
        instance.exit(true);
    }

    /**
     * Opens the URL in the phone's browser.
     */
    public void openUrl(String url) {
        try {
            // Any exception from the platform request is swallowed, so a URL the phone refuses
            // leaves the app on its current screen.
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * The session is up: the roster replaces the login screen.
     */
    public static void onConnected() {
        Display display = Display.getInstance();
        display.closeScreen(RegisterScreen.getInstance());
        display.showScreen(RosterScreen.getInstance(), null);
    }
}
