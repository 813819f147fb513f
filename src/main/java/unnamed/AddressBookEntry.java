package unnamed;

/**
 * One contact of the phone's address book: its name and its phone numbers.
 */
public final class AddressBookEntry {
    public final String title;
    public final int count;
    public final String[] numbers;

    public AddressBookEntry(String title, String[] numbers) {
        this.title = title;
        this.numbers = numbers;
        count = numbers.length;
    }
}
