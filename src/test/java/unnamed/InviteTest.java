package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * A room invitation that reaches this user shows the invited room's join form
 * (InvitationListener).
 */
public class InviteTest {

    @Test
    public void anInvitationShowsTheInvitedRoomsJoinForm() throws Exception {
        App.login();
        MenuScreen before = App.screen();
        synchronized (Display.getLock()) {
            // alice invites her own session: the chat server hands the invitation back to her
            GroupChatScreen.sendInvite(Chat.escape("team\\5froom@" + ChatConnection.CHAT_DOMAIN),
                    Bootstrap.instance().getSelf().getFullJid());
        }
        App.waitFor(() -> App.screen() instanceof RoomForm, 10000);
        RoomForm form = (RoomForm) App.screen();
        assertEquals("team_room", form.nameField.getText());
        synchronized (Display.getLock()) {
            Display.getInstance().closeScreen(form);
        }
        assertSame(before, App.screen());
    }
}
