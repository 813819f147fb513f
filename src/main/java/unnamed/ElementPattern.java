package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pattern that elements are matched against, and the reader of elements from a parser.
 */
public final class ElementPattern {

    private final String tag;
    private final String[] attrNames;
    private final String[] attrValues;

    /** A pattern that some child of a matching element must match, or null. */
    public ElementPattern child;

    /**
     * @param tag        the tag to match, "_*" for any
     * @param attrNames  attributes a matching element must have, or null
     * @param attrValues their values; a null value only requires the attribute to be present
     */
    public ElementPattern(String tag, String[] attrNames, String[] attrValues) {
        this.tag = tag;
        this.attrNames = attrNames;
        this.attrValues = attrValues;
    }

    public boolean matches(Element e) {
        if (!"_*".equals(tag) && !tag.equals(e.tag)) {
            return false;
        }
        for (int i = 0; attrNames != null && i < attrNames.length; i++) {
            String value = e.getAttribute(attrNames[i]);
            if (value == null || (attrValues[i] != null && !attrValues[i].equals(value))) {
                return false;
            }
        }
        if (child == null) {
            return true;
        }
        for (int i = 0; i < e.children.size(); i++) {
            if (child.matches((Element) e.children.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the next element from the parser, with its namespace, attributes, text and children,
     * and returns as soon as its end tag is read. A presence is read as a {@link Presence}.
     *
     * @return the element, or null when an end tag or the end of the document comes first
     * @throws XmlPullParserException if the document ends inside the element
     */
    public static Element readRoot(PullParser p) throws XmlPullParserException, IOException {
        int type;
        do {
            type = p.next();
            if (type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        } while (type != XmlPullParser.START_TAG);
        return read(p);
    }

    private static Element read(PullParser p) throws XmlPullParserException, IOException {
        String tag = p.getName();
        Element e = "presence".equals(tag) ? new Presence() : "message".equals(tag) ? new Message(null, null)
                : "iq".equals(tag) ? new IqStanza(null, null) : new Element();
        e.namespace = p.getNamespace();
        e.tag = p.getName();
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String prefix = p.getAttributePrefix(i);
            String name = p.getAttributeName(i);
            e.setAttribute(prefix == null ? name : prefix + ":" + name, p.getAttributeValue(i));
        }
        for (int type = p.next(); type != XmlPullParser.END_TAG; type = p.next()) {
            if (type == XmlPullParser.START_TAG) {
                e.addChild(read(p));
            } else if (type == XmlPullParser.TEXT) {
                e.text = e.text == null ? p.getText() : e.text + p.getText();
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return e;
    }
}
