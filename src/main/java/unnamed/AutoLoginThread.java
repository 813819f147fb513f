/*
 * Runs RegisterScreen.performLogin on its own thread, passing the screen, the isTestMode flag and
 * the auto-login flag given at construction.
 */
package unnamed;

final class AutoLoginThread extends Thread {
    private final RegisterScreen screen;
    private final boolean autoLogin;

    AutoLoginThread(RegisterScreen screen, boolean autoLogin) {
        this.screen = screen;
        this.autoLogin = autoLogin;
    }

    @Override
    public final void run() {
        DebugLog.addLog();
        RegisterScreen.performLogin(screen, RegisterScreen.isTestMode(), autoLogin);
    }
}
