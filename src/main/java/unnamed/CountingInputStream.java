/*
 * Wraps an input stream and counts the bytes its reads return, passing every other call straight
 * to the wrapped stream; getCount gives the running total since construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts how much traffic is going through it.
 * 
 *
 */
public final class CountingInputStream extends InputStream {
  
  /**
   * The internal counter. 
   */
  private int count = 0;
  
  /**
   * The input stream.
   */
  private InputStream input;
  
  /**
   * Default constructor.
   * 
   * @param input The input stream to wrap.
   */
  public CountingInputStream(final InputStream input) {
    this.input = input;
  }
  
  public final int read(byte[] b) throws IOException {
    return this.read(b, 0, b.length);
  }
  
  public final int read(byte[] b, int off, int len) throws IOException {
    final int l = this.input.read(b, off, len);
    // Only a positive length adds to the count, so end of stream (-1) and empty reads leave it
    // unchanged; reads returning 5, 3 and then -1 give a count of 8.
    if (l > 0) {
      this.count += l;
    }
    return l;
  }
  
  /**
   * Skipped bytes are not added to the count.
   */
  public final long skip(long n) throws IOException {
    return this.input.skip(n);
  }
  
  public final int available() throws IOException {
    return this.input.available();
  }
  
  public final int read() throws IOException {
    final int x = this.input.read();
    if (x >= 0) {
      this.count++;
    }
    return x;
  }
  
  public final void close() throws IOException {
    this.input.close();
  }
  
  public final void mark(int read) {
    this.input.mark(read);
  }
  
  /**
   * The count is not rolled back, so bytes read again after a reset are counted a second time.
   */
  public final void reset() throws IOException {
    this.input.reset();
  }
  
  public final boolean markSupported() {
    return this.input.markSupported();
  }
  
  public final int getCount() {
    return this.count;
  }
}
