package unnamed;

import java.util.TimerTask;

/**
 * A helper class that polls the server when nothing was sent for a while.
 * 
 *
 */
final class PollTask extends TimerTask {
  
  /**
   * The owner of this task. 
   */
  private final QueuedConnection owner;
  
  /**
   * Default constructor.
   * 
   * @param owner The connection to poll on.
   */
  PollTask(final QueuedConnection owner) {
    this.owner = owner;
  }
  
  /**
   * Runs this polling task. On run, this will queue a disco items request to the server.
   */
  public final void run() {
    // An empty disco items get keeps data flowing. Queueing it through queueBytes also schedules
    // the next poll.
    final Element iq = new IqStanza("chat.facebook.com", "get");
    iq.addChild(Namespaces.DISCO_ITEMS, "query");
    this.owner.queueBytes(iq.toBytes());
  }
}
