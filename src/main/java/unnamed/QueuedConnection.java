/*
 * Base for connections that send queued byte chunks and start with no streams. Queuing a chunk
 * wakes a waiting writer and restarts an inactivity timer that, after timeout milliseconds
 * (300000, five minutes, by default), queues a PollTask; while suspended, no timer is scheduled.
 * upgradeStreams swaps both streams under the queue lock for the ones StreamUpgrader gives with an
 * Adler32 checksum.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.TimerTask;

import com.jcraft.jzlib.Adler32;

public abstract class QueuedConnection extends AbstractConnection {
  public long timeout = 300000L;
  protected XmppConnection xmppConnection;
  protected boolean suspended = false;
  private TimerTask pollTask = null;  
  
  public QueuedConnection(final XmppConnection xmppConnection) {
    this.xmppConnection = xmppConnection;
    this.input = null;
    this.output = null;
  }
  
  public abstract void close();
  
  /**
   * Connected only means an input stream has been set; the constructor leaves it null.
   */
  public final boolean isConnected() {
    if (this.input != null) {
      return true;
    } else {
      return false;
    }
  }
  
  public final void queueBytes(final byte[] data) {
    synchronized (this.queue) {
      this.queue.addElement(data);
      this.queue.notify();
      // Cancelling the old task before making a new one leaves at most one poll waiting per
      // connection.
      if (this.pollTask != null) {
        this.pollTask.cancel();
      }
      this.pollTask = new PollTask(this);
      if (this.isActive()) {
        Device.timer.schedule(this.pollTask, this.timeout);
      }
    }
  }
  
  protected final boolean isActive() {
    if (!this.suspended) {
      return true;
    } else {
      return false;
    }
  }
  
  public final Reader getReader() {
    return new Utf8Reader(this.input);
  }
  
  public final void upgradeStreams() throws IOException {
    synchronized (this.queue) {
      final StreamUpgrader upgrader = new StreamUpgrader(this.input, this.output);
      upgrader.setChecksum(new Adler32());
      this.output = upgrader.getOutput();
      this.input = upgrader.getInput();
    }
  }
}
