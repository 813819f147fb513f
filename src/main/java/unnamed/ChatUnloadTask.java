package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by deactivate; it also just runs ChatPanel.flushPending.
 */
final class ChatUnloadTask extends TimerTask {
        public final void run() {
            ChatPanel.flushPending();
        }
    }
