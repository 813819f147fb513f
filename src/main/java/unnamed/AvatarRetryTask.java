/*
 * Runs after a failed avatar load. It passes the contact's avatar key and the contact to
 * Avatars.storeDefault, then refreshes and repaints the owning row under the display lock.
 */
package unnamed;

import java.util.TimerTask;

final class AvatarRetryTask extends TimerTask {
    private final AvatarCallback callback;

    AvatarRetryTask(AvatarCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        Avatars.storeDefault(callback.owner.contact.avatarKey, callback.owner.contact);
        synchronized (Display.lock()) {
            callback.owner.updateAvatar();
            callback.owner.requestRepaint();
        }
    }
}
