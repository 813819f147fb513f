package unnamed;

/**
 * Stores a loaded avatar and refreshes the label showing it.
 */
final class AvatarFetchCallback implements LoadListener {
  /**
   * Avatar loader client.
   */
  private final Loader client;

  /**
   * Contact the avatar belongs to.
   */
  final Contact contact;

  /**
   * Label showing the avatar.
   */
  final Label target;

  /**
   * Nickname of the label's sender.
   */
  final String jid;

  /**
   * Owning chat screen.
   */
  final GroupChatScreen owner;

  /**
   * Bind parent.
   * @param screen screen instance
   * @param client client
   * @param contact contact
   * @param target target
   * @param jid alias
   */
  AvatarFetchCallback(final GroupChatScreen screen, final Loader client,
                      final Contact contact, final Label target,
                      final String jid) {
    owner = screen;
    this.client = client;
    this.contact = contact;
    this.target = target;
    this.jid = jid;
  }

  /**
   * {@inheritDoc}
   */
  public final void onLoaded(final Object result) {
    // The avatar is stored first, so loadAvatar finds it in the cache and sets it without loading
    // again.
    client.store(result, contact, contact.avatarKey);

    // signal repaint
    synchronized (Display.getLock()) {
      owner.loadAvatar(target, jid);
      owner.requestRepaint();
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void onLoadError() {
    // On failure, retries after 10 ms through Avatars.fetch instead of this loader.
    Display.getTimer().schedule(new AvatarFetchRetryTask(this), 10L);
  }
}
