/*
 * Tests the contact picker over the phone's address book, read from a file by the PIM layer. open
 * builds a picker and shows it under the display lock, then waits until it is the shown screen.
 * list reaches the picker's collapsible list at child 1, below the header label at child 0. The
 * tests cover listing, an unreadable book, storing a picked number and announcing it on the
 * EventBus, and two widget details of menus and rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The picker lists the phone's address book (stubs/data/phonebook.txt through the PIM
 * stand-in) and stores the number picked for a user id.
 */
public class ContactPickerTest {

    /** Opens a picker over the shown screen, as the roster row menu does, and waits for its list. */
    private static ContactPicker open(String number, String userId) throws Exception {
        App.start();
        ContactPicker picker;
        synchronized (Display.getLock()) {
            picker = new ContactPicker(number, userId);
            picker.show();
        }
        App.waitFor(() -> App.screen() == picker, 5000);
        return picker;
    }

    private static CollapsibleList list(ContactPicker picker) {
        return (CollapsibleList) picker.getChildren().elementAt(1);
    }

    @Test
    public void listsTheAddressBookAndBackLeaves() throws Exception {
        App.start();
        MenuScreen under = App.screen();
        ContactPicker picker = open(null, "phonetest1@chat.facebook.com");

        assertEquals("Currently No Phone Number Added", ((Label) picker.getChildren().elementAt(0)).text);
        Widget[] heads = list(picker).getItems();
        // The book has three contacts: one head per contact, and Dave's head has no number rows.
        assertEquals(3, heads.length);
        assertEquals("Bob Smith", ((Label) heads[0]).text);
        assertEquals("Dave (no number)", ((Label) heads[2]).text);
        List<String> numbers = new ArrayList<>();
        for (Object row : list(picker).getGroupItems(heads[0])) numbers.add(((ContactRow) row).number);
        assertEquals("[+15550100, +15550101]", numbers.toString());
        assertEquals(0, list(picker).getGroupSize(heads[2]));

        synchronized (Display.getLock()) {
            picker.onSubItemSelected(picker.overlay, ContactPicker.backItem);
        }
        assertSame(under, App.screen());
        assertFalse(Display.getInstance().getScreens().contains(picker));
        // Leaving with Back stores no number for the user.
        assertNull(AccountStore.getInstance().lookup("phonetest1@chat.facebook.com"));
    }

    @Test
    public void unreadableAddressBookStillOpensThePicker() throws Exception {
        // The property points the PIM reader at a file that does not exist; it is cleared in
        // finally, so later tests read the real book.
        System.setProperty("pim.data", "stubs/data/no-such-phonebook.txt");
        try {
            ContactPicker picker = open(null, "phonetest1@chat.facebook.com");
            assertEquals(0, list(picker).getItems().length);
            synchronized (Display.getLock()) {
                picker.onSubItemSelected(picker.overlay, ContactPicker.backItem);
            }
        } finally {
            System.clearProperty("pim.data");
        }
    }

    @Test
    public void confirmStoresThePickedNumber() throws Exception {
        App.start();
        MenuScreen under = App.screen();
        String user = "phonetest2@chat.facebook.com";
        List<Object> told = new ArrayList<>();
        // Collects the data of every addContactKey event sent while the picker runs.
        Subscription s = EventBus.subscribe(new ElementPattern(ContactPicker.addContactKey, null, null),
                (type, data) -> told.add(data));
        ContactPicker picker = open("+15550999", user);
        assertEquals("Currently Phone Number is:+15550999", ((Label) picker.getChildren().elementAt(0)).text);

        // Takes the number rows under the second contact's head.
        Vector rows = list(picker).getGroupItems(list(picker).getItems()[1]);
        synchronized (Display.getLock()) {
            picker.onItemActivated((ContactRow) rows.elementAt(0));
            // Activating a number row puts the connect entry first in the overlay menu.
            assertSame(ContactPicker.connectItem, picker.overlay.getChildren().elementAt(0));
            picker.onSubItemSelected(picker.overlay, ContactPicker.connectItem);
            // Key code -7 is the key that confirms the connect form.
            picker.handleKey(-7); // "Confirm" on the connect form
        }
        // The subscription is cancelled so that later tests' events do not reach this list.
        s.cancel();

        assertEquals("+15550123", AccountStore.getInstance().lookup(user));
        // a new store (the app started again) reads it from the record store
        Constructor<AccountStore> fresh = AccountStore.class.getDeclaredConstructor();
        // A new AccountStore, built through its private constructor, reads the record store from
        // scratch and proves the number was saved.
        fresh.setAccessible(true);
        assertEquals("+15550123", fresh.newInstance().lookup(user));
        assertEquals("[" + user + "]", told.toString());
        assertSame(under, App.screen());
    }

    @Test
    public void menuAndRowWidgets() throws Exception {
        App.start();
        // the menu's last entry is replaced (as the phone/connect swap does) and removed while selected
        MenuList menu = new MenuList("");
        Label a = new Label("a"), b = new Label("b"), c = new Label("c");
        menu.add(a);
        menu.add(b);
        menu.replaceItem(b, c);
        assertSame(c, menu.getChildren().lastElement());
        menu.select(1);
        // Removes the selected last entry; the key press that follows must then find no entry and
        // return null.
        menu.removeAt(1);
        assertNull(menu.handleKey(-7, Canvas.FIRE));
        // a name too long for its row is cut so that it fits beside the contact icon
        int[] right = new int[1];
        // drawText is overridden to record the right edge of the text that is drawn.
        Label row = new Label(Display.loadImage("/contactIcon32.png"), "A name much too long for this row") {
            void drawText(PaintContext g, String text, int x, int y) {
                right[0] = x + g.font.stringWidth(text);
            }
        };
        synchronized (Display.getLock()) {
            row.paint(new PaintContext(Image.createImage(100, 40).getGraphics()), 100, 40);
        }
        // An edge past 40 places the text beside the 32-pixel icon, and one at most 100 keeps it
        // inside the 100-pixel row.
        assertTrue(right[0] > 40 && right[0] <= 100);
    }
}
