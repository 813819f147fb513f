package unnamed;

import java.util.TimerTask;

/**
 * A task that delivers a list of messages.
 * 
 *
 */
final class SendTask extends TimerTask {
  
  /**
   * The owner of this task. 
   */
  private final IqHandler handler;
  
  /**
   * The list of messages to be delivered.
   */
  private final Element[] stanzas;
  
  /**
   * Defautl constructor. 
   * 
   * @param handler The owner of this delivery
   * @param stanzas The stanzas pending delivery.
   */
  SendTask(final IqHandler handler, final Element[] stanzas) {
    this.handler = handler;
    this.stanzas = stanzas;
  }
  
  /**
   * This runs through and delivers all pending stanzas.
   */
  public final void run() {
    // Stanzas are dispatched in array order, which is the order the server listed them. Entries
    // are not checked for null.
    for (int i = 0; i<this.stanzas.length; i++) {
      ChatConnection.dispatchStanza(this.handler.session, this.stanzas[i]);
    }
  }
}
