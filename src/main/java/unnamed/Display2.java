package unnamed;

/**
 * The roster screen.
 */
public final class Display2 extends MenuScreen {
    private static Display2 instance;
    TextPrompt inputField = new TextPrompt("", "", 100, 0);

    public static Display2 getInstance() {
        if (instance == null) instance = new Display2();
        return instance;
    }

    static boolean handleKey(int keyCode, RegisterScreen screen) {
        return false;
    }
}
