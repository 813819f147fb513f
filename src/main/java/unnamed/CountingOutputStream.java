package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts how much traffic is going through it.
 * 
 *
 */
public final class CountingOutputStream extends OutputStream {
  
  /**
   * The internal counter. 
   */
  private int count = 0;
  
  /**
   * The output stream.
   */
  private OutputStream out;
  
  /**
   * Default constructor.
   * 
   * @param out The output stream to wrap.
   */
  public CountingOutputStream(final OutputStream out) {
    this.out = out;
  }
  
  public final void flush() throws IOException {
    this.out.flush();
  }
  
  public final void close() throws IOException {
    this.out.close();
  }
  
  public final void write(int x) throws IOException {
    this.out.write(x);
    this.count++;
  }
  
  public final void write(byte[] b) throws IOException {
    this.write(b, 0, b.length);
  }
  
  public final void write(byte[] b, int off, int len) throws IOException {
    this.out.write(b, off, len);
    // If the wrapped write throws, nothing is added to the count. The count is an int and wraps to
    // negative after 2147483647 bytes.
    this.count += len;
  }
  
  public final int getCount() {
    return this.count;
  }
}
