/*
 * Checks the text codecs. These are the handshake text encoding built on Base64 with two
 * characters swapped, Base64 itself, including a decoder fed in pieces, and Device's UTF-8, URL
 * escaping, name decoding and split helpers. Each codec is tested by round trips over many lengths
 * and by fixed vectors.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {

    /** The handshake obfuscation: base64, then characters 1 and 6 swapped, and back. */
    @Test
    public void handshakeTextRoundTrips() {
        // base64("abcdefgh") = "YWJjZGVmZ2g=", with 'W' and 'V' swapped
        assertEquals("YVJjZGWmZ2g=", HttpClient2.encodeText("abcdefgh"));
        assertEquals("abcdefgh", HttpClient2.decodeText("YVJjZGWmZ2g="));

        String json = "{\"device\":{\"udid\":\"x\"},\"name\":\"Zo\u00eb \u2013 \u6771\u4eac \ud83d\ude00\"}";
        // Growing the prefix one character at a time covers every input length modulo 3, and so
        // every padding case.
        for (int n = 7; n <= json.length(); n++) { // every padding case
            String s = json.substring(0, n);
            // A prefix that ends inside a surrogate pair is skipped, because a lone high surrogate
            // cannot round-trip through UTF-8.
            if (Character.isHighSurrogate(s.charAt(n - 1))) {
                continue;
            }
            assertEquals(s, HttpClient2.decodeText(HttpClient2.encodeText(s)));
        }
    }

    @Test
    public void base64MatchesRfc4648() {
        String[][] vectors = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"},
            {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};
        for (String[] v : vectors) {
            assertEquals(v[1], new String(Base64.encode(v[0].getBytes(StandardCharsets.US_ASCII)),
                    StandardCharsets.US_ASCII));
            assertEquals(v[0], new String(Base64.decode(v[1]), StandardCharsets.US_ASCII));
        }
        // These bytes make the encoder use the '+' and '/' characters.
        byte[] high = {(byte) 0xFB, (byte) 0xFF, (byte) 0xBF, (byte) 0xF8};
        assertEquals("+/+/+A==", new String(Base64.encode(high), StandardCharsets.US_ASCII));
        assertArrayEquals(high, Base64.decode("+/+/+A=="));
        // CR and LF inside the input are skipped by decode.
        assertEquals("foobar", new String(Base64.decode("Zm9v\r\nYmFy\r\n"), StandardCharsets.US_ASCII));
    }

    @Test
    public void everyByteValueRoundTrips() {
        // Lengths 0 to 259 give every remainder modulo 3, and inputs longer than 255 bytes.
        for (int len = 0; len < 260; len++) {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                // The int wraps when cast to byte, so the data covers many byte values, negative
                // ones included.
                data[i] = (byte) (i * 7 + len);
            }
            assertArrayEquals(data, Base64.decode(new String(Base64.encode(data),
                    StandardCharsets.US_ASCII)));
        }
    }

    @Test
    public void base64InPiecesOfAnyLength() {
        // Each split cuts a four-character group in a different place; a decoder fed the pieces
        // must match a one-shot decode.
        String[][] pieces = {{"Zm9vY", "mFy"}, {"Zm", "9vYmFy"}, {"Zm9vYmE", "="}};
        for (String[] p : pieces) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            Base64Decoder decoder = new Base64Decoder(out);
            decoder.decode(p[0]);
            decoder.decode(p[1]);
            decoder.finish();
            assertArrayEquals(p[0] + p[1], Base64.decode(p[0] + p[1]), out.toByteArray());
        }
    }

    @Test
    public void deviceUtf8AndUrlEscaping() {
        String text = "a b+c&d=e/f?g%h~i_j.k-l\u00e9\u20ac\ud83d\ude00";
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Device.toBytes(text));
        String escaped = Device.escape(text);
        assertEquals("a%20b%2Bc%26d%3De%2Ff%3Fg%25h~i_j.k-l%C3%A9%E2%82%AC%F0%9F%98%80", escaped);
        assertEquals(text, Device.unescape(escaped));
        // unescape reads '+' as a space as well as %20.
        assertEquals("a b c", Device.unescape("a+b%20c"));
        // decodeName decodes the %C3%A9 sequence but leaves a '%' without hex digits after it and
        // '+' as they are.
        assertEquals("100% a+b \u00e9", Device.decodeName("100% a+b %C3%A9"));
        // Two separators side by side give an empty field.
        assertEquals(java.util.Arrays.asList("direct", "bob", "", "lobby"),
                Device.split("direct_bob__lobby", '_'));
    }
}
