package unnamed;

/**
 * Connects the ads to their ad source.
 */
final class AdStarter {
    private static AdStarter instance;

    static AdStarter getInstance() {
        if (instance == null) instance = new AdStarter();
        return instance;
    }

    /**
     * Starts fetching the ads the handshake allows: the chat screens' banner and the full-screen
     * ad shown when a chat is left.
     */
    void refresh() {
        AdManager.getInstance().start();
        AdScreen.getInstance().ad.start();
    }
}
