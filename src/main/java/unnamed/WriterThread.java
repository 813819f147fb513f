/*
 * Drains the connection's byte queue in order on its own thread, writing and flushing each chunk
 * to the connection's output. A failed write closes the owner, and the loop goes on.
 */
package unnamed;

public final class WriterThread extends Thread {
 
  private AbstractConnection connection;
  private final AbstractConnection owner;
  
  public WriterThread(final AbstractConnection owner, final AbstractConnection connection) {
    this.owner = owner;
    this.connection = connection;
  }
  
  public final void run() {
    byte[] data = null;
    while (true) {
      synchronized (this.connection.queue) {
        while (this.connection.queue.size() == 0) {
          try {
            this.connection.queue.wait();
            // After each wake-up the thread ends if the connection is no longer active, even when
            // data is queued.
            if (this.connection.isActive()) {
              continue;
            } else {
              return;
            }
          } catch (InterruptedException e) {
          }
        }
        data = (byte[])this.connection.queue.firstElement();
        this.connection.queue.removeElementAt(0);
      }
      if (data == null) {
        continue;
      }
      try {
        this.connection.output.write(data);
        this.connection.output.flush();
      } catch (Exception e) {
        try {
          this.owner.close();
        } catch (Exception e2) { }
      }
    }
  }
}
