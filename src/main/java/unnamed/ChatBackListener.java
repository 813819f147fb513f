package unnamed;

/**
 * Occupant list screen of a group chat.
 */
final class ChatBackListener extends MenuScreen {

  /**
   * Go back signal.
   */
  private final Label backCommand;

  private final GroupChatScreen owner;

  /**
   * Bind parent.
   * @param screen chat screen instance
   */
  ChatBackListener(final GroupChatScreen screen, final Label backCommand) {
    owner = screen;
    this.backCommand = backCommand;
  }

  /**
   * Handle the back command.
   * @param parent      parent menu
   * @param button      selected button
   */
  public final void handleCommand(final MenuList parent,
                                      final Widget button) {
    if (button == backCommand) {
      // Back shows the owner's occupant screen.
      Display.getInstance().show(owner.contactsScreen);
    }
  }

  /**
   * Open a chat with the selected occupant.
   * @param child       base button
   */
  public final void onItemSelected(final Widget child) {
    if (child != null) {
      // Only rows tagged with a presence open a chat, using the jid of its x/item child.
      if (child.tag != null && child.tag instanceof Presence) {
        final Element item =
            ((Presence) child.tag).findChild
                (new String[]{null, null}, new String[]{"x", "item"});
        String alias = item.getAttribute("jid");
        Contact contact = Bootstrap.instance().getRoster().find(alias);

        // Picking yourself does nothing and also skips the screen change below.
        if (alias.equals(Bootstrap.instance().getSelf().id)) {
          return;
        } else if (contact == null || !contact.subscription.equals("both")) {
          // direct connect
          if (contact == null || contact.subscription.equals("none")) {
            // Non-contacts get a direct contact keyed by escaped JID and room id. It is created
            // once and reused on later picks.
            final String from = "direct_" + Chat.escape(alias) + "_" + owner.contact.id;
            contact = Bootstrap.instance().getRoster().find(from);
            if (contact == null) {
              contact = new RoomContact(from, ((Label) child).text, "none",
                  null, alias);
              Bootstrap.instance().getRoster().contacts.put(contact.id, contact);
            }

            Display2.getInstance().subscribe(contact, null);
          }

        } else {
          Display2.getInstance().subscribe(contact, null);
        }
      }
    }

    Display.getInstance().show(owner.contactsScreen);
  }
}
