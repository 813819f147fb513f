package unnamed;

/**
 * The chat session with the server.
 */
public final class Bootstrap {
    private static Bootstrap instance;
    private Object lastError;

    public static Bootstrap instance() {
        if (instance == null) instance = new Bootstrap();
        return instance;
    }

    public static void setStatus(String status) {
    }

    public void setDisplay(Display2 display) {
    }

    public void connect(boolean testMode, boolean tls) {
    }

    public void setAutoLogin(boolean autoLogin) {
    }

    public Object getLastError() {
        return lastError;
    }

    public void close() {
    }
}
