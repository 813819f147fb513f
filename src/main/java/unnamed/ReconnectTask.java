package unnamed;

import java.util.TimerTask;

/**
 * Task that reconnects a session.
 * 
 *
 */
final class ReconnectTask extends TimerTask {

  /**
   * The owner of this task. 
   */
  private final ChatConnection owner;

  /**
   * Default constructor.
   * 
   * @param owner The session to reconnect.
   */
  ReconnectTask(final ChatConnection owner) {
    this.owner = owner;
  }

  /**
   * On run, the session is reconnected.
   */
  public final void run() {
    // The reconnect runs on the timer thread, not on the thread that scheduled this task.
    this.owner.reconnect();
  }
}
