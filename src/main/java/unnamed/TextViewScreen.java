package unnamed;

final class TextViewScreen extends BaseScreen
{
    private final ConversationScreen owner;
    
    TextViewScreen(final ConversationScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onItemAction(final Widget widget) {
        if (widget == this.owner.backCommand) {
            DisplayManager.getInstance().close(this);
            DisplayManager.getInstance().bringToFront(this.owner);
        }
    }
}
