package unnamed;

/**
 * Base of the base64 decoder: the lookup table and the padding character.
 */
public abstract class BaseDecoder {

    /** The base64 alphabet; a character's index is its 6-bit value. */
    static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final byte[] VALUES = new byte[256];

    static {
        for (int i = 0; i < ALPHABET.length(); i++) {
            VALUES[ALPHABET.charAt(i)] = (byte) i;
        }
    }

    /**
     * The 6-bit value of each character code below 256. Other characters hold 0: the decoder
     * ORs the shifted values without masking, so a negative entry would spoil the bits of the
     * neighbouring characters.
     */
    protected byte[] table = VALUES;

    protected char pad = '=';
}
