package unnamed;

import java.util.TimerTask;

/**
 * Task that starts the request processing of a session again when the session was not
 * running yet.
 * 
 *
 */
final class RetryTask extends TimerTask {
  
  /**
   * The owner of this task. 
   */
  private final RequestProcessor owner;
  
  /**
   * Default constructor.
   * @param owner The owner of this task.
   */
  RetryTask(final RequestProcessor owner) {
    this.owner = owner;
  }
  
  /**
   * Upon running, this method retries a scheduler operation.
   */
  public final void run() {
    // Only asks the session to schedule its start again. The request processor itself is not rerun
    // here.
    this.owner.session.scheduleStart();
  }
}
