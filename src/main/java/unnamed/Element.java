package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * An XML element: tag, namespace, attributes in the order they were set, child elements and text.
 * A null or empty namespace means none was given: the element is in its parent's namespace.
 */
public class Element {

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    /** The tag name. */
    public String tag;

    /** The xmlns, null or empty when none was given. */
    public String namespace;

    /** The attributes as String[] {name, value}, in the order they were set. */
    public final Vector attributes = new Vector();

    /** The child elements. */
    public final Vector children = new Vector();

    /** The text content, null when there is none. */
    public String text;

    public Element() {
    }

    public Element(String namespace, String tag) {
        this.namespace = namespace;
        this.tag = tag;
    }

    /**
     * @return the value of the attribute, or null when it is not set
     */
    public final String getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            if (a[0].equals(name)) {
                return a[1];
            }
        }
        return null;
    }

    /**
     * Sets an attribute; an attribute already set keeps its place. A null value removes it.
     */
    public void setAttribute(String name, String value) {
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            if (a[0].equals(name)) {
                if (value == null) {
                    attributes.removeElementAt(i);
                } else {
                    a[1] = value;
                }
                return;
            }
        }
        if (value != null) {
            attributes.addElement(new String[] {name, value});
        }
    }

    /**
     * @param ns the namespace, null for any
     * @return the first child with this namespace and tag, or null
     */
    public final Element getChild(String ns, String tag) {
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.elementAt(i);
            if (e.is(ns, tag)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @param ns the namespace, null for any
     * @return all children with this namespace and tag, in order
     */
    public final Element[] getChildren(String ns, String tag) {
        Vector found = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.elementAt(i);
            if (e.is(ns, tag)) {
                found.addElement(e);
            }
        }
        Element[] result = new Element[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Finds a descendant by a path of tags, one level per tag, e.g. {"x", "item"} finds an item
     * inside an x child. namespaces[i] is the namespace at level i; null, or a position past the end
     * of the array, means any namespace. Every matching branch is searched.
     *
     * @return the first element at the end of the path, or null
     */
    public final Element findChild(String[] namespaces, String[] tags) {
        return find(namespaces, tags, 0);
    }

    private Element find(String[] namespaces, String[] tags, int level) {
        if (level == tags.length) {
            return this;
        }
        String ns = level < namespaces.length ? namespaces[level] : null;
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.elementAt(i);
            if (e.is(ns, tags[level])) {
                Element found = e.find(namespaces, tags, level + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean is(String ns, String tag) {
        return tag.equals(this.tag) && (ns == null || ns.equals(namespace));
    }

    public final void addChild(Element child) {
        children.addElement(child);
    }

    /**
     * Adds a child; a null namespace gives it this element's namespace.
     *
     * @return the new child
     */
    public final Element addChild(String ns, String tag) {
        Element child = new Element(ns != null ? ns : namespace, tag);
        children.addElement(child);
        return child;
    }

    /**
     * Adds a child holding text; a null namespace gives it this element's namespace.
     */
    public final void addChild(String ns, String tag, String text) {
        addChild(ns, tag).text = text;
    }

    /**
     * @return the text content, "" when there is none
     */
    public final String getText() {
        return text != null ? text : "";
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Same as {@link #setText(String)}.
     */
    public final void setTextContent(String text) {
        this.text = text;
    }

    /**
     * @return the UTF-8 bytes of {@link #toString()}
     */
    public final byte[] toBytes() {
        try {
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * @return the element as XML; xmlns is written where the namespace differs from the parent's
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        write(sb, null);
        return sb.toString();
    }

    private void write(StringBuffer sb, String parentNs) {
        sb.append('<').append(tag);
        if (namespace != null && namespace.length() > 0 && !namespace.equals(parentNs)) {
            sb.append(" xmlns=\"");
            escape(sb, namespace);
            sb.append('"');
            parentNs = namespace;
        }
        for (int i = 0; i < attributes.size(); i++) {
            String[] a = (String[]) attributes.elementAt(i);
            sb.append(' ').append(a[0]).append("=\"");
            escape(sb, a[1]);
            sb.append('"');
        }
        if (children.size() == 0 && (text == null || text.length() == 0)) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            escape(sb, text);
        }
        for (int i = 0; i < children.size(); i++) {
            ((Element) children.elementAt(i)).write(sb, parentNs);
        }
        sb.append("</").append(tag).append('>');
    }

    private static void escape(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = "&<>\"'".indexOf(c);
            if (k < 0) {
                sb.append(c);
            } else {
                sb.append(ENTITIES[k]);
            }
        }
    }
}
