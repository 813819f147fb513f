package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class defines a simple connection. It abstracts away the protocol for
 * different connections.
 * 
 *
 */
public abstract class AbstractConnection {
  
  /**
   * The output stream.
   */
  protected OutputStream output = null;
  
  /**
   * The input stream. 
   */
  protected InputStream input = null;
  
  /**
   * The output stream counter.
   */
  public static CountingOutputStream outputCounter = null;
  
  /**
   * The input stream counter.
   */
  public static CountingInputStream inputCounter = null;
  
  /**
   * The pending output queue.
   */
  protected Vector queue = new Vector();
  
  /**
   * The out writer thread.
   */
  protected WriterThread writer = null; 
  
  /**
   * Starts this connection.
   */
  public abstract void start();
  
  /**
   * Closes this stream. 
   */
  public abstract void close();
  
  /**
   * Checks if this stream is connected. 
   * @return True if connected.
   */
  public abstract boolean isConnected();
  
  /**
   * Checks if any given connection is active.
   * @return True if active.
   */
  protected boolean isActive() {
    // The base connection always counts as active. Subclasses override this so the writer thread
    // can stop.
    return true;
  }
  
  /**
   * Sets the streams of this connection.
   * @param in An input stream.
   * @param out An output stream.
   */
  protected final void setStreams(final InputStream in, final OutputStream out) {
    // The counters are static, so the most recent call replaces them for every connection. They
    // then count only the traffic of these streams from that point on.
    inputCounter = new CountingInputStream(in);
    outputCounter = new CountingOutputStream(out);
    input = inputCounter;
    output = outputCounter;
  }
}
