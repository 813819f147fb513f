package unnamed;

/**
 * Shows the whole text of a cut message; back returns to the chat.
 */
final class TextViewScreen extends MenuScreen
{
    private final ChatScreen owner;
    
    TextViewScreen(final ChatScreen owner) {
        this.owner = owner;
        this.setTitle(owner.getTitle());
    }
    
    public final void onSubItemSelected(final MenuList menu, final Widget widget) {
        if (widget == this.owner.backCommand) {
            Display.getInstance().closeScreen(this);
        }
    }
}
