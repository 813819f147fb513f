package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by activate; runs ChatPanel.flushPending on the timer.
 */
final class ChatFlushTask extends TimerTask {
      public final void run() {
            ChatPanel.flushPending();
      }
   }
