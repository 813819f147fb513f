package unnamed;

/**
 * URL encoding of analytics parameter values.
 */
public final class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String s) {
        return Device.encode(s);
    }
}
