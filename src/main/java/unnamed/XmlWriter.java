package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Stores elements as UTF-8 XML.
 */
public final class XmlWriter {

    /**
     * @return the element stored in data; an element with no children when data cannot be read
     */
    public static Element parse(byte[] data) {
        try {
            PullParser p = new PullParser();
            p.setInput(new Utf8Reader(new ByteArrayInputStream(data)));
            Element e = ElementPattern.readRoot(p);
            if (e != null) {
                return e;
            }
        } catch (Exception e) {
            // unreadable data, see below
        }
        return new Element();
    }

    public static byte[] serialize(Element e) {
        return e.toBytes();
    }
}
