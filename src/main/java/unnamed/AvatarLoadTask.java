package unnamed;

import java.util.TimerTask;

/**
 * A timer task for loading the avatar of a contact that was not yet
 * in the roster.
 */
final class AvatarLoadTask extends TimerTask {

  /**
   * Avatar jid.
   */
  private final String jid;

  /**
   * Avatar contact.
   */
  private final Contact contact;

  /**
   * Avatar target.
   */
  private final Label target;

  /**
   * Shared reference to chat screen instance.
   */
  private final GroupChatScreen owner;

  /**
   * Set attributes.
   *
   * @param owner   owner
   * @param jid    nickname
   * @param contact contact
   * @param target  target
   */
  AvatarLoadTask(final GroupChatScreen owner,
                 final String jid,
                 final Contact contact,
                 final Label target) {
    this.owner = owner;
    this.jid = jid;
    this.contact = contact;
    this.target = target;
  }

  /**
   * {@inheritDoc}
   */
  public final void run() {
    // The contact is already in the roster, so loadAvatar finds it and does not schedule this task
    // again.
    Avatars.fetch(jid, contact);

    // signal repaint
    synchronized (Display.getLock()) {
      owner.loadAvatar(target, jid);
      owner.requestRepaint();
    }
  }
}
