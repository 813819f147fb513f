package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64: encode(byte[]) encodes, decode(String) decodes.
 */
public final class Base64 {

    private Base64() {
    }

    /** @return the base64 text of data as ASCII bytes, padded with '=' */
    public static byte[] encode(byte[] data) {
        int n = data.length;
        byte[] out = new byte[(n + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < n; i += 3) {
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < n) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < n) {
                bits |= data[i + 2] & 0xFF;
            }
            out[o++] = (byte) BaseDecoder.ALPHABET.charAt((bits >> 18) & 63);
            out[o++] = (byte) BaseDecoder.ALPHABET.charAt((bits >> 12) & 63);
            out[o++] = (byte) (i + 1 < n ? BaseDecoder.ALPHABET.charAt((bits >> 6) & 63) : '=');
            out[o++] = (byte) (i + 2 < n ? BaseDecoder.ALPHABET.charAt(bits & 63) : '=');
        }
        return out;
    }

    /** @return the bytes of base64 text; whitespace is skipped */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64Decoder decoder = new Base64Decoder(out);
        decoder.decode(text);
        decoder.finish();
        return out.toByteArray();
    }
}
