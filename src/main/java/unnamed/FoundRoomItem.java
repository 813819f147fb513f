/*
 * A contact row for a room found by search, showing one of two icons scaled to the row height,
 * picked by whether the contact's status counts as public.
 */
package unnamed;

public final class FoundRoomItem extends ContactItem {
  
  private static Bitmap privateIcon = Display.loadIcon("/muc-private.png");
  
  private static Bitmap publicIcon = Display.loadIcon("/muc-public.png");
  
  static {
    privateIcon = privateIcon.scale(rowHeight, rowHeight);
    publicIcon = publicIcon.scale(rowHeight, rowHeight);
  }
  
  public FoundRoomItem(final Contact contact) {
    super(contact);
    this.avatarItem.setIcon(publicIcon);
  }
  
  protected final Bitmap getAvatar() {
    if (Avatars.isPublic(this.contact.status)) {
      return publicIcon;
    } else {
      return privateIcon;
    }
  }
}
