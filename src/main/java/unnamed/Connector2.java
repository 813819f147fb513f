package unnamed;

/**
 * Connects the ads to their ad source.
 */
final class Connector2 {
    private static Connector2 instance;
    Connector2 connection = this;

    static Connector2 getInstance() {
        if (instance == null) instance = new Connector2();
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
