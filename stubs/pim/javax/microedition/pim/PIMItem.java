/*
 * Stand-in for the phone's address book (JSR-75 PIM API), not part of the app: it reads the
 * contacts from a data file (system property pim.data, default stubs/data/phonebook.txt).
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);
}
