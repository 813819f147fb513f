package unnamed;

/**
 * Connects the ad banner to its ad source.
 */
final class Connector2 {
    private static Connector2 instance;
    Connector2 connection = this;

    static Connector2 getInstance() {
        if (instance == null) instance = new Connector2();
        return instance;
    }

    void refresh() {
    }
}
