/*
 * Output stream that forwards every byte, flush and close to the wrapped stream held in its public
 * out field.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ProxyOutputStream extends OutputStream {

        public OutputStream out;

        public ProxyOutputStream(OutputStream os) {
                out = os;
        }

        public void write(int b) throws IOException {
                out.write(b);
        }

        public void write(byte[] buf) throws IOException {
                this.write(buf, 0, buf.length);
        }

        /**
         * Routes each byte through write(int), so a subclass that overrides only that method sees
         * every byte.
         */
        public void write(byte[] buf, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                        write(buf[off + i]);
                }
        }

        public void flush() throws IOException {
                out.flush();
        }

        public void close() throws IOException {
                out.close();
        }

}
