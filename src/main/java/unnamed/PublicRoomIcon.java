package unnamed;

public final class PublicRoomIcon extends ChatPanel {
  
  private static Bitmap privateIcon = Display.loadIcon("/muc-private.png");
  
  private static Bitmap publicIcon = Display.loadIcon("/muc-public.png");
  
  static {
    // Both icons are scaled once, when the class loads, to the row height.
    privateIcon = privateIcon.scale(rowHeight, rowHeight);
    publicIcon = publicIcon.scale(rowHeight, rowHeight);
  }
  
  public PublicRoomIcon(final Contact contact) {
    super(contact);
    this.avatarItem.setIcon(publicIcon);
  }
  
  protected final Bitmap applySelection() {
    // A public room has a status (its user count, see RoomForm); a private one has none.
    if (this.contact.status != null) {
      return publicIcon;
    } else {
      return privateIcon;
    }
  }
}
