package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that forwards everything to another stream.
 */
public class WrappedOutputStream	extends OutputStream  {
	
	/**
	 * The underlying output stream
	 */
	public OutputStream out;

	/**
	 * Wrap a stream
	 * @param	out	The stream to wrap
	 */
	public WrappedOutputStream(final OutputStream out)
	{
		this.out = out;
	}

	/**
	 * Write one byte
	 * @param	b	The byte to write
	 */
	public void write(final int b) throws IOException {
		out.write(b);
	}

	/**
	 * Write a byte-array
	 * @param	What	the bytearray to write
	 */
	public void write(final byte[] What) throws IOException {
		write(What,0,What.length);
	}

	/**
	 * Write a part of a byte-array, one byte at a time
	 * @param	This		the bytearray to copy
	 * @param	offset		the offset (in This)
	 * @param	len		the length
	 */
	public void write(byte [] This,final int offset,final int len) throws IOException {
			int i;
			for (i=0;i<len;i++)
				write(This[offset+i]);
	}

	/**
	 * Flush the stream
	 */
	public void flush() throws IOException {
	 	out.flush();
	}

	/**
	 * Close the stream
	 */
	public void close() throws IOException {
	 	out.close();
	}
	
}
