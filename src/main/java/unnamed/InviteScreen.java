package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A dialog for selecting contacts to invite into the current room.
 *
 * @see ChatScreen
 */
final class InviteScreen extends MenuScreen {
  /**
   * Invitae screen cancel menu command.
   */
  private final Label cancelCommand;

  /**
   * Invite selected users.
   */
  private final Label inviteCommand;

  private final GroupChatScreen owner;

  /**
   * Bind parent.
   * @param screen screen instance
   * @param inviteSubmit1 inviteSubmit1
   * @param inviteSubmit2 inviteSubmit2
   */
  InviteScreen
      (final GroupChatScreen screen, final Label inviteSubmit1,
       final Label inviteSubmit2) {
    owner = screen;
    this.cancelCommand = inviteSubmit1;
    inviteCommand = inviteSubmit2;
  }

  /**
   * Handle a key and repaint.
   *
   * @param keyCode key code
   *
   * @return <tt>true</tt> if key was handled
   */
  public final boolean handleKey(int keyCode) {
    // Repaints after every key so checkbox changes show at once.
    final boolean handled = super.handleKey(keyCode);
    requestRepaint();
    return handled;
  }

  /**
   * Invite selected contacts.
   *
   * @param parent parent menu
   * @param button selected button
   */
  public final void onSubItemSelected(final MenuList parent,
                                      final Widget button) {
    if (button == cancelCommand) {
      // leave invite screen and go back to chat
      Display.getInstance().closeScreen(owner.inviteScreen);
    } else if (button == inviteCommand) {
      // invite all selected contacts and clear selections
      final Enumeration i = owner.inviteList.getChildren().elements();
      // Positions count every row, so they match pendingInvites indices. loadInvites adds only
      // CheckItems, each paired with one invitation.
      final Vector indeces = new Vector();
      int ii = 0;
      while (i.hasMoreElements()) {
        final Widget element = (Widget) i.nextElement();
        if (element instanceof CheckItem && ((CheckItem) element).checked) {
          indeces.addElement(new Integer(ii));
        }
        ii++;
      }

      final Integer[] selected = new Integer[indeces.size()];
      indeces.copyInto(selected);
      for (int j = 0; j < selected.length; j++) {
        final Integer index = selected[j];
        final Presence invitation = (Presence)
            (GroupChatScreen.getPendingInvites(owner)).elementAt(index.intValue());
        // The invitation's sender JID is the invitee.
        final String from = invitation.getAttribute("from");

        // Each checked invitee gets the invite message and a notice posted into the room.
        GroupChatScreen.sendInvite(Chat.escape(owner.contact.id), from);
        GroupChatScreen.notifyInvitee(owner, owner.contact.id, from);
      }

      // Clearing both keeps the list and the invitations in step.
      owner.inviteList.clear();

      (GroupChatScreen.getPendingInvites(owner)).removeAllElements();
      // Empties the vector loadInvites took from RosterScreen.getContacts().
      if (GroupChatScreen.getHistoryItems(owner) != null) {
        (GroupChatScreen.getHistoryItems
            (owner)).removeAllElements();
      }
      // refresh roster immediately
      RosterScreen app = RosterScreen.getInstance();
      app.updateContact(owner.contact, 0);
      app.save();
      requestRepaint();

      // leave invite screen and go back to chat
      Display.getInstance().closeScreen(owner.inviteScreen);
    }
  }

  /**
   * FIRE on a contact checks or unchecks it.
   *
   * @param item the row
   */
  public final void onItemActivated(final Widget item) {
    if (item instanceof CheckItem) {
      ((CheckItem) item).setChecked(!((CheckItem) item).checked);
    }
  }
}
