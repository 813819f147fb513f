package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader {

	private InputStream stream;
	/**
	 * Creates a UTF-8 decoding Reader.
	 * 
	 * @param s Input stream to read from.
	 */
	public Utf8Reader(InputStream s) {
		stream = s;
	}

	public final void close() throws IOException {
		stream.close();
	}

	/**
	 * Only the single-character read() is supported; both array reads always throw.
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		throw new IOException("Unsupported method");
	}

	public final int read(char[] cbuf) throws IOException {
		throw new IOException("Unsupported method");
	}

	private int readUnsignedByte() throws IOException {
		// End of stream (-1) masks to 0xFF, so read() reports it as an invalid byte rather than
		// returning -1.
		return 0xFF & stream.read();
	}

	/**
	 * Read a UTF 8 encoded character from the underlying input stream.
	 * A byte of 0xff (also returned at end of stream) raises an IOException.
	 * @return the decoded code point
	 */
	public final int read() throws IOException {
		int ch0 = readUnsignedByte();
		if (ch0 == 0xff) {
			throw new IOException("Invalid byte received on text stream: "+ch0);
		}
		int ret = ch0;

		if (ch0 > 0x7f) {
			byte ch1 = 0;
			byte ch2 = 0;
			byte ch3 = 0;
			byte lead = 0;
			// Two-byte form: the lead's low 5 bits sit above the 6 payload bits. For example, C3
			// A9 gives (3 << 6) + 0x29 = 0xE9.
			if ((ch0 >= 0xc2) && (ch0 <= 0xdf)) {
				
				ch2 = (byte) (0x1f & ch0);
				ch3 = (byte) (0x3f & readUnsignedByte());

			} else if ((ch0 >= 0xe0) && (ch0 <= 0xef)) {

				ch1 = (byte) (0xf & ch0);
				ch2 = (byte) (0x3f & readUnsignedByte());
				ch3 = (byte) (0x3f & readUnsignedByte());

			} else if ((ch0 >= 0xf0) && (ch0 <= 0xf4)) {
				lead = (byte) (ch0 & 0x7);
				ch1 = (byte) (0x3f & readUnsignedByte());
				ch2 = (byte) (0x3f & readUnsignedByte());
				ch3 = (byte) (0x3f & readUnsignedByte());
			}
			// Every part is masked below 0x80, so the byte values are never negative and the
			// shifts cannot borrow a sign bit.
			ret = (lead << 18) + (ch1 << 12) + (ch2 << 6) + ch3;
		}
		return ret;
	}

}
