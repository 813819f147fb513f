/*
 * Screen for choosing a phone number from the device address book and saving it for a user id.
 * show builds a caption and a collapsible list, then opens a ContactListScreen subscribed through
 * EventBus. loadContacts fills the list with one header per address book entry and one row per
 * number, then redelivers that subscription to this screen. Activating a row stores its number and
 * swaps the overlay's phone item for the connect item. Choosing connect opens a confirmation list,
 * and choosing the number there saves it in AccountStore under the user id, closes the screen and
 * dispatches addContactKey.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * Screen for picking a contact's phone number to connect with.
 */
public final class ContactPicker extends MenuScreen {
    /**
     * Event key dispatched with the user id as payload once a number has been saved.
     */
    public static String addContactKey = "_add_contact_number";
    private String phoneNumber = null;
    private static Bitmap contactIcon;
    private static Bitmap smartphoneIcon;
    private CollapsibleList contactList;
    private Subscription listHandle;
    private ContactListScreen contactListScreen;
    private AddressBook addressBook;
    private static Strings strings = Strings.getInstance();
    private String selectedNumber = null;
    private int listColor;
    private String userId;

    private MenuList connectForm = null;
    private MenuList mainForm = null;
    private Label numberItem = null;

    private Label phoneItem = new Label("");
    public static Label connectItem = new Label(strings.get(5));
    public static Label backItem = new Label(strings.get(18));


    public ContactPicker(String phoneNumber, String userId) {
        if (null != phoneNumber) {
            this.phoneNumber = phoneNumber + "";
        }
        this.userId = userId;
        listColor = Layout.adjustColor(Theme.colorBackground, -10);
        PIM.getInstance();
        setTitle("Connect to");

        setOverlay(new MenuList(""));
        // mainForm refers to the overlay just set, so replacing items in it changes the menu that
        // is shown.
        mainForm = overlay;
        mainForm.add(phoneItem);
        mainForm.add(backItem);

    }


    public final void onItemActivated(Widget item) {

        new StringBuffer().append("IA:").append(item.getClass().toString()).toString();
        DebugLog.addLog();

        // A row only records its number; the overlay switches to connect only while it still shows
        // phoneItem, so a second row selection updates selectedNumber without touching the menu.
        if (item instanceof ContactRow) {
            selectedNumber = ((ContactRow) item).number;

            new StringBuffer().append("INSIDE:").append(this.selectedNumber).toString();
            DebugLog.addLog();

            if (mainForm.containsChild(phoneItem)) {
                mainForm.replaceItem(phoneItem, connectItem);
                requestRepaint();
            }
        }
        else if (item instanceof Label && mainForm.containsChild(connectItem)) {
            // Any other label clears the choice, but only after a row has switched the menu to
            // connect.
            selectedNumber = "";
            mainForm.replaceItem(connectItem, phoneItem);
            requestRepaint();
        }

    }


    public final void onSubItemSelected(MenuList menu, Widget item) {

        new StringBuffer().append("called ma").append(menu.toString()).toString();
        DebugLog.addLog();
        new StringBuffer().append("called ma").append(item.toString()).toString();
        DebugLog.addLog();
        if (item == backItem) {
            DebugLog.addLog();
            Display.getInstance().closeScreen(this);
        }

        if (item == numberItem) {
            DebugLog.addLog();

            // numberItem is created by the connect branch below, so this saves the number that the
            // confirmation list displayed.
            AccountStore.getInstance().put(this.userId, numberItem.text);
            Display.getInstance().closeScreen(this);
            // Dispatch comes after the screen is closed.
            EventBus.dispatch(ContactPicker.addContactKey, this.userId);
        }
        if (item == connectItem) {
            DebugLog.addLog();
            connectForm = new MenuList("Connect");

            connectForm.availableWidth = availableWidth - 20;
            connectForm.scrollTop = 200;
            connectForm.offsetX = 10;

            connectForm.softKeyRight = "Confirm";
            Bitmap smsIcon = Display.loadIcon("/smsIcon32.png");

            Label actionLabel = new Label(smsIcon, " Connect with");
            numberItem = new Label(selectedNumber);
            numberItem.setFocusable(false);

            connectForm.setFocusable(false);

            connectForm.add(actionLabel);
            connectForm.add(numberItem);
            actionLabel.setFocusable(false);

            addSubScreen(connectForm);

            connectForm.selectChild(numberItem);
            requestRepaint();

        }

    }


    public final void show() {
        Label caption = new Label("");
        if (phoneNumber != null) {
            caption.setText("Currently Phone Number is:" + phoneNumber);
        }
        else {
            caption.setText("Currently No Phone Number Added");
        }
		/* Create list of options. */
        contactIcon = Display.loadIcon("/contactIcon32.png");
        smartphoneIcon = Display.loadIcon("/smartphoneIcon24.png");
        // loadContacts depends on the icons, address book and list created here, so show must run
        // before it.
        addressBook = new AddressBook(this);

        contactList = new CollapsibleList();
        contactList.gap = -1;
        contactList.setHeaderBackground(listColor);
        contactList.setHeaderDividerColor(Layout.adjustColor(listColor, -3));
        contactList.setHeaderFocusColor(Layout.adjustColor(Theme.colorDark, -8));
        contactList.setHeaderTextColor(Theme.colorDark);

        // loadContacts measures the rows before this screen is first painted, so it starts with
        // the canvas's paint context.
        graphics = Display.getInstance().paintContext;
        append(caption);
        append(contactList);


        contactListScreen = new ContactListScreen("Contact List", this);
        // The returned subscription is kept until loadContacts hands it to this screen through
        // deliverTo.
        listHandle = EventBus.subscribeAnonymous(contactListScreen);
        Display.getInstance().showScreen(contactListScreen, Display.getInstance().getMenuScreen());
    }

    /**
     * Loads contacts into the phone contact list.
     */
    public final void loadContacts() {

        try {
            // The list is filled while holding the display lock, so these changes do not
            // interleave with other code that holds the same lock.
            synchronized (Display.getLock()) {
                Enumeration enumeration = addressBook.readContacts().elements();

                while (enumeration.hasMoreElements()) {
                    AddressBookEntry group = (AddressBookEntry) enumeration.nextElement();
                    Label  masterItem = new Label(contactIcon, group.title);
                    // Each entry first gets a header with an empty item vector, then its numbers
                    // are inserted at positions 0 to count-1; with count 3 the rows hold
                    // numbers[0], numbers[1] and numbers[2].
                    contactList.setGroupItems(masterItem, new Vector());

                    for (int i = 0, count = group.count; i < count; i++) {
                        ContactRow subItem = new ContactRow(smartphoneIcon, (i < group.count) ? group.numbers[i] : null);
                        subItem.setFocusable(true);
                        contactList.insertItem(masterItem, subItem, i);
                    }
                }

                setDirty(true);
                requestRepaint();
            }
        } catch (Exception e) {
            // Read failures are printed and not rethrown, so the subscription below is still
            // redelivered.
            e.printStackTrace();
        }

        // This runs only once, because listHandle is cleared after delivery and a later load skips
        // it.
        if (null != listHandle) {
            if (null != contactListScreen) {
                // Takes over the contact list screen's parent menu before taking over its
                // subscription.
                parentMenu = contactListScreen.parentMenu;
            }
            EventBus.deliverTo(listHandle, this);
            listHandle = null;
        }
    }
}
