package unnamed;

/**
 * String helpers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** @return true for null and "" */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
