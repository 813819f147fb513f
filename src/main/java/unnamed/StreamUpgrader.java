/*
 * Wraps a connection's raw streams in zlib compression. getOutput writes the two zlib header
 * bytes, buffers plain bytes, deflates them as raw deflate data on each flush, and on close adds
 * the Adler-32 trailer over all bytes written. getInput skips the peer's header and inflates its
 * data one byte at a time. The checksum field is read at every deflate call, so setChecksum must
 * come before any writing to cover the whole stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jzlib.Adler32;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Turns a connection's streams into zlib streams (stream compression): every flush of the output
 * ends a block, so the peer can read what was written so far.
 */
final class StreamUpgrader {
    private final InputStream in;
    private final OutputStream out;
    private Adler32 checksum = new Adler32();

    StreamUpgrader(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    void setChecksum(Adler32 checksum) {
        this.checksum = checksum;
    }

    OutputStream getOutput() throws IOException {
        final Deflater deflater;
        try {
            // With nowrap true the deflater emits no zlib header or trailer, which is why both are
            // written by hand.
            deflater = new Deflater(JZlib.Z_DEFAULT_COMPRESSION, true);
        } catch (GZIPException e) {
            throw new IOException(e.getMessage());
        }
        out.write(new byte[]{0x78, (byte) 0x9C});
        return new OutputStream() {
            private byte[] buffer = new byte[512];
            private int count = 0;

            public void write(int b) throws IOException {
                // The buffer doubles when full, 512 to 1024 and so on, so any amount written
                // between flushes is held.
                if (count == buffer.length) {
                    byte[] b2 = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, b2, 0, count);
                    buffer = b2;
                }
                buffer[count++] = (byte) b;
            }

            public void flush() throws IOException {
                deflate(JZlib.Z_SYNC_FLUSH);
                out.flush();
            }

            public void close() throws IOException {
                deflate(JZlib.Z_FINISH);
                long sum = checksum.getValue();
                // The Adler-32 of every plain byte, big-endian: a sum of 0x12345678 is written as
                // the bytes 12 34 56 78.
                out.write(new byte[]{(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum});
                out.close();
            }

            private void deflate(int mode) throws IOException {
                checksum.update(buffer, 0, count);
                deflater.setInput(buffer, 0, count, false);
                byte[] chunk = new byte[1024];
                // A completely filled 1024-byte chunk may mean more output is waiting, so the loop
                // repeats until deflate leaves room to spare.
                do {
                    deflater.setOutput(chunk, 0, chunk.length);
                    deflater.deflate(mode);
                    out.write(chunk, 0, chunk.length - deflater.avail_out);
                } while (deflater.avail_out == 0);
                count = 0;
            }
        };
    }

    /**
     * Reads the peer's zlib stream one byte at a time, so it never waits for more than the next
     * byte of plain data needs; its 2-byte header is skipped on the first read.
     */
    InputStream getInput() throws IOException {
        final Inflater inflater;
        try {
            inflater = new Inflater(true);
        } catch (GZIPException e) {
            throw new IOException(e.getMessage());
        }
        return new InputStream() {
            private final byte[] one = new byte[1];
            private final byte[] plain = new byte[1];
            private boolean header = true;

            public int read() throws IOException {
                if (header) {
                    header = false;
                    // The two header bytes are skipped unread; if the stream ends before them,
                    // read returns -1.
                    if (in.read() < 0 || in.read() < 0) return -1;
                    inflater.setInput(one, 0, 0, false);
                }
                while (true) {
                    inflater.setOutput(plain, 0, 1);
                    // Asks for one plain byte; Z_BUF_ERROR only means the inflater needs more
                    // input, so the next compressed byte is fed in and the loop tries again.
                    int r = inflater.inflate(JZlib.Z_SYNC_FLUSH);
                    if (inflater.avail_out == 0) return plain[0] & 0xFF;
                    if (r == JZlib.Z_STREAM_END) return -1;
                    if (r != JZlib.Z_OK && r != JZlib.Z_BUF_ERROR) throw new IOException("zlib error " + r);
                    int b = in.read();
                    if (b < 0) return -1;
                    one[0] = (byte) b;
                    inflater.setInput(one, 0, 1, false);
                }
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }
}
