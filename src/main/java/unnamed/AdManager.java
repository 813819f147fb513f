package unnamed;

/**
 * The ad banner.
 */
final class AdManager {
    static boolean enabled = false;
}
