package unnamed;

/**
 * A phone number row in the address-book list.
 */
public final class ContactRow extends Label {
    public final String number;

    public ContactRow(Bitmap icon, String number) {
        super(icon, number);
        this.number = number;
    }
}
