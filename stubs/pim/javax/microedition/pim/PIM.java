/*
 * Stand-in for the phone's address book (JSR-75 PIM API), not part of the app: it reads the
 * contacts from a data file (system property pim.data, default stubs/data/phonebook.txt).
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The data file has one contact a line, "Name|number,number"; blank lines and lines starting with
 * "#" are skipped. Only the contact list can be opened, read-only.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM() {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST || mode != READ_ONLY) {
                // Any other list type or mode throws PIMException in this stub, whereas the JSR-75
                // API also offers event and to-do lists and writable modes.
                throw new PIMException("stand-in: only CONTACT_LIST, READ_ONLY");
            }
            return new FileContactList(read(System.getProperty("pim.data", "stubs/data/phonebook.txt")));
        }
    };

    protected PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    private static List<Contact> read(String path) throws PIMException {
        List<Contact> contacts = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int bar = line.indexOf('|');
                String name = bar < 0 ? line : line.substring(0, bar).trim();
                List<String> numbers = new ArrayList<>();
                if (bar >= 0) {
                    for (String n : line.substring(bar + 1).split(",")) {
                        if (!n.trim().isEmpty()) numbers.add(n.trim());
                    }
                }
                contacts.add(new FileContact(name, numbers));
            }
        } catch (IOException e) {
            throw new PIMException("stand-in: cannot read " + path + ": " + e);
        }
        return contacts;
    }

    private static final class FileContactList implements ContactList {
        private final List<Contact> contacts;

        FileContactList(List<Contact> contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            return Collections.enumeration(contacts);
        }

        /**
         * close does nothing in this stub, so items still works afterwards, whereas a real JSR-75
         * list throws PIMException from items once closed.
         */
        public void close() {
        }
    }

    private static final class FileContact implements Contact {
        private final String name;
        private final List<String> numbers;

        FileContact(String name, List<String> numbers) {
            this.name = name;
            this.numbers = numbers;
        }

        public int countValues(int field) {
            if (field == FORMATTED_NAME) return name.isEmpty() ? 0 : 1;
            return field == TEL ? numbers.size() : 0;
        }

        public String getString(int field, int index) {
            if (field == FORMATTED_NAME && index == 0 && !name.isEmpty()) return name;
            if (field == TEL && index >= 0 && index < numbers.size()) return numbers.get(index);
            throw new IndexOutOfBoundsException("stand-in: no value " + field + "/" + index);
        }
    }
}
