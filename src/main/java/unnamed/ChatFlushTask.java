package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by activate; runs ContactItem.flushPending on the timer.
 */
final class ChatFlushTask extends TimerTask {
      public final void run() {
            ContactItem.flushPending();
      }
   }
