package unnamed;

/**
 * Occupant list screen of a group chat.
 */
final class OccupantScreen extends MenuScreen {

  /**
   * Go back signal.
   */
  private final Label backCommand;

  private final GroupChatScreen owner;

  /**
   * Bind parent.
   * @param screen chat screen instance
   */
  OccupantScreen(final GroupChatScreen screen, final Label backCommand) {
    owner = screen;
    this.backCommand = backCommand;
  }

  /**
   * Handle the back command.
   * @param parent      parent menu
   * @param button      selected button
   */
  public final void onSubItemSelected(final MenuList parent,
                                      final Widget button) {
    if (button == backCommand) {
      // Back leaves the owner's occupant screen.
      Display.getInstance().closeScreen(owner.occupantScreen);
    }
  }

  /**
   * Open a chat with the selected occupant.
   * @param child       base button
   */
  public final void onItemActivated(final Widget child) {
    Contact contact = null;
    if (child != null) {
      // Only rows tagged with a presence open a chat, using the jid of its x/item child.
      if (child.tag != null && child.tag instanceof Presence) {
        final Element item =
            ((Presence) child.tag).findChild
                (new String[]{null, null}, new String[]{"x", "item"});
        String alias = item.getAttribute("jid");
        contact = Bootstrap.instance().getRoster().find(alias);

        // Picking yourself does nothing and also skips the screen change below.
        if (alias.equals(Bootstrap.instance().getSelf().id)) {
          return;
        } else if (contact == null || !contact.subscription.equals("both")) {
          // direct connect
          if (contact == null || contact.subscription.equals("none")) {
            // Non-contacts get a direct contact keyed by the escaped user id and room id, the
            // address the room service's private messages come from. It is created once and
            // reused on later picks.
            final String from = "direct_" + Chat.escape(Chat.getLocalPart(alias)) + "_" + owner.contact.id;
            contact = Bootstrap.instance().getRoster().find(from);
            if (contact == null) {
              contact = new Contact(from, ((Label) child).text, "none",
                  null, alias, null);
              Bootstrap.instance().getRoster().contacts.put(contact.id, contact);
            }

            RosterScreen.getInstance().addToRoster(contact, null);
          }

        } else {
          RosterScreen.getInstance().addToRoster(contact, null);
        }
      }
    }

    // The occupant screen closes and the chat with the occupant opens over the room.
    Display.getInstance().closeScreen(owner.occupantScreen);
    if (contact != null) RosterScreen.openChat(contact.id, owner);
  }
}
