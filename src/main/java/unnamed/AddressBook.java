package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Reads the phone's address book (JSR-75) for a ContactPicker.
 */
public final class AddressBook {

    public AddressBook(ContactPicker picker) {
    }

    /**
     * One AddressBookEntry per address-book contact, in the book's order. A contact without a name
     * gets the title "". Reading may block while the phone asks the user for access.
     */
    public Vector readContacts() throws PIMException {
        Vector groups = new Vector();
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        try {
            for (Enumeration e = list.items(); e.hasMoreElements();) {
                Contact contact = (Contact) e.nextElement();
                String title = contact.countValues(Contact.FORMATTED_NAME) > 0
                        ? contact.getString(Contact.FORMATTED_NAME, 0) : "";
                String[] numbers = new String[contact.countValues(Contact.TEL)];
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = contact.getString(Contact.TEL, i);
                }
                groups.addElement(new AddressBookEntry(title, numbers));
            }
        } finally {
            list.close();
        }
        return groups;
    }
}
