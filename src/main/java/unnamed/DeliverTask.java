package unnamed;

import java.util.TimerTask;

/**
 * A task that delivers a request.
 * 
 *
 */
final class DeliverTask extends TimerTask {
  
  /**
   * The owner of this task. 
   */
  private final IqHandler handler;
  
  /**
   * The request to be delivered.
   */
  private final IqStanza result;
  
  /**
   * Default constructor.
   * @param handler The owner of this task.
   * @param result The request to be delivered.
   */
  DeliverTask(final IqHandler handler, final IqStanza result) {
    this.handler = handler;
    this.result = result;
  }
  
  /**
   * On run, the request is delivered.
   */
  public final void run() {
    // The reply is handed to the session on the timer thread, after handleIq has returned.
    ChatConnection.handleStanza(this.handler.session, this.result);
  }
}
