package unnamed;

import java.util.TimerTask;

/**
 * Error path: stores the avatar through Avatars, then refreshes the owning row under the display
 * lock.
 */
final class AvatarLoadTask2 extends TimerTask {
    private final AvatarCallback callback;

    AvatarLoadTask2(AvatarCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        Avatars.store(callback.owner.contact.avatarKey, callback.owner.contact);
        synchronized (Display.lock()) {
            callback.owner.updatePresenceIcon();
            callback.owner.requestRepaint();
        }
    }
}
