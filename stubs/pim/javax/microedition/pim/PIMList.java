/*
 * Stand-in for the phone's address book (JSR-75 PIM API), not part of the app: it reads the
 * contacts from a data file (system property pim.data, default stubs/data/phonebook.txt).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
