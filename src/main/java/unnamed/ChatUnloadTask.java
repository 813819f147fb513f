package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by deactivate; it also just runs ContactItem.flushPending.
 */
final class ChatUnloadTask extends TimerTask {
        public final void run() {
            ContactItem.flushPending();
        }
    }
