package unnamed;

/**
 * Thrown for malformed JSON text and for values that are missing or of the wrong type.
 */
public final class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }
}
