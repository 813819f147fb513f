package unnamed;

/**
 * Told when an avatar load ends.
 */
public interface LoadListener {
    void onLoaded(Object image);

    void onLoadError();
}
