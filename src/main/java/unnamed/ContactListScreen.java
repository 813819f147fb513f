package unnamed;

/**
 * The phone's address-book list, shown over the current screen while a ContactPicker reads it.
 * Entering it starts the reading; the picker then hands itself over (EventBus.deliverTo) and takes
 * this screen's place.
 */
public final class ContactListScreen extends MenuScreen implements Runnable {
    private final ContactPicker picker;

    public ContactListScreen(String title, ContactPicker picker) {
        this.picker = picker;
        setTitle(title);
    }

    /**
     * The address book is read on a thread of its own: the phone may ask the user for access
     * first.
     */
    public void onEnter() {
        new Thread(this).start();
    }

    public void run() {
        picker.loadContacts();
    }

    /**
     * Shows the picker, with this screen's parent as its parent, and drops this screen.
     */
    void handOver(ContactPicker screen) {
        Display display = Display.getInstance();
        display.showScreen(screen, screen.getParentMenu());
        display.closeScreen(this);
    }
}
