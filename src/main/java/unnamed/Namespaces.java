package unnamed;

/**
 * XML namespaces the stanzas use.
 */
public final class Namespaces {

    public static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";

    public static final String MUC = "http://jabber.org/protocol/muc";
}
