package unnamed;

import java.util.Vector;

/**
 * A JSON array. Elements are stored as in {@link JsonObject}: strings and numbers as String
 * (numbers as their text), true/false as Boolean, null as null, and nested objects and arrays.
 */
public final class JsonArray {

    /** The elements in order. */
    public final Vector items = new Vector();

    /** For each element, Boolean.TRUE when it is a number, which is written without quotes. */
    private final Vector numbers = new Vector();

    JsonArray() {
    }

    /** Appends an element; used by the parser. */
    void add(Object value, boolean number) {
        items.addElement(value);
        numbers.addElement(number ? Boolean.TRUE : Boolean.FALSE);
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    /**
     * @throws JsonException when the index is out of range or the element is no object
     */
    public JsonObject getObject(int index) throws JsonException {
        Object value = index >= 0 && index < items.size() ? items.elementAt(index) : null;
        if (!(value instanceof JsonObject)) {
            throw new JsonException("No object at index " + index);
        }
        return (JsonObject) value;
    }

    /** Writes the array as compact JSON. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JsonObject.write(sb, items.elementAt(i), Boolean.TRUE.equals(numbers.elementAt(i)));
        }
        return sb.append(']').toString();
    }
}
