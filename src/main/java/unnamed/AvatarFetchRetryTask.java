package unnamed;

import java.util.TimerTask;

/**
 * A timer task that fetches an avatar again after a failed load.
 */
final class AvatarFetchRetryTask extends TimerTask {
  /**
   * Avatar callback.
   */
  private final AvatarFetchCallback callback;

  /**
   * Set callback.
   * @param callback callback
   */
  AvatarFetchRetryTask(final AvatarFetchCallback callback) {
    this.callback = callback;
  }

  /**
   * {@inheritDoc}
   */
  public final void run() {
    // Fetches again, then reapplies the avatar to the label under the display lock.
    Avatars.fetch(callback.jid, callback.contact);

    // signal a repaint
    synchronized (Display.getLock()) {
      callback.owner.loadAvatar(callback.target, callback.jid);
      callback.owner.requestRepaint();
    }
  }
}
