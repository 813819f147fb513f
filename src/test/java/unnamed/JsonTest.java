package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

public class JsonTest {

    /** The handshake request shape: nested objects, strings, a number and a flag, in put order. */
    @Test
    public void writesObjectsInInsertionOrderWithEscapes() throws Exception {
        JsonObject req = new JsonObject();
        JsonObject device = new JsonObject();
        JsonObject connection = new JsonObject();
        req.put("device", device);
        req.put("action", "RETRIEVE");
        req.put("connection", connection);
        device.put("udid", "q\"b\\s/n\nr\rt\tb\bf\f\u0001\u001f \u00e9\u20ac");
        device.put("carrier", (String) null);
        connection.put("duration", 5000L);
        connection.putFlag("use_tls");
        req.put("action", "RESET"); // replacing keeps the first position

        String expected = "{\"device\":{\"udid\":\"q\\\"b\\\\s/n\\nr\\rt\\tb\\bf\\f\\u0001\\u001f \u00e9\u20ac\","
                + "\"carrier\":null},\"action\":\"RESET\","
                + "\"connection\":{\"duration\":5000,\"use_tls\":true}}";
        assertEquals(expected, req.toString());
        assertEquals(expected, new JsonObject(expected).toString());
    }

    @Test
    public void parsesNestingEscapesAndScalars() throws Exception {
        String text = " {\"r\" : \"a\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\u20AC\\ud83d\\ude00\",\n"
                + "\"promotional\":{\"ad_type\":3,\"ad_refresh\":\"10\",\"apps\":[{\"title\":\"x\"},"
                + "-1.5e+2,true,null,[]]},\"session\":{\"use_tls\":true,\"x\":\"false\"},\"z\":null} ";
        JsonObject json = new JsonObject(text);

        assertEquals("a\"\\/\b\f\n\r\t\u00e9\u20ac\ud83d\ude00", json.get("r"));
        JsonObject promo = (JsonObject) json.get("promotional");
        assertEquals("3", (String) promo.get("ad_type"));
        assertEquals("10", promo.getString("ad_refresh"));
        JsonArray apps = (JsonArray) promo.get("apps");
        assertEquals(5, apps.items.size());
        assertEquals("x", ((JsonObject) apps.get(0)).get("title"));
        assertEquals("-1.5e+2", apps.get(1));
        assertNull(apps.get(3));
        assertTrue(json.getJsonObject("session").getBoolean("use_tls"));
        assertFalse(json.getObject("session").getBoolean("x"));
        assertTrue(json.has("z"));
        assertNull(json.get("z"));
        assertNull(json.get("absent"));

        Enumeration keys = json.keys();
        assertEquals("r", keys.nextElement());
        assertEquals("promotional", keys.nextElement());
        assertEquals("session", keys.nextElement());
        assertEquals("z", keys.nextElement());
        assertFalse(keys.hasMoreElements());

        // Numbers, booleans and nulls are written back as they came.
        assertTrue(json.toString().contains(
                "{\"ad_type\":3,\"ad_refresh\":\"10\",\"apps\":[{\"title\":\"x\"},-1.5e+2,true,null,[]]}"));
    }

    @Test
    public void missingOrMistypedValuesThrow() throws Exception {
        JsonObject json = new JsonObject("{\"a\":[1],\"s\":\"t\",\"o\":{}}");
        assertThrowsJson(null, () -> json.getString("absent"));
        assertThrowsJson(null, () -> json.getString("a"));
        assertThrowsJson(null, () -> json.getArray("s"));
        assertThrowsJson(null, () -> json.getJsonObject("a"));
        assertThrowsJson(null, () -> json.getBoolean("s"));
        assertThrowsJson(null, () -> json.getArray("a").getObject(0));
        assertThrowsJson(null, () -> json.getArray("a").getObject(1));
    }

    @Test
    public void malformedTextThrowsJsonException() {
        String[] bad = {"", "  ", "[1]", "{", "}", "{\"a\"}", "{\"a\":}", "{\"a\" 1}", "{\"a\":1,}",
            "{\"a\":1 \"b\":2}", "{a:1}", "{'a':1}", "{\"a\":tru}", "{\"a\":nul}", "{\"a\":01}",
            "{\"a\":1.}", "{\"a\":-}", "{\"a\":1e}", "{\"a\":+1}", "{\"a\":\"x}", "{\"a\":\"\\x\"}",
            "{\"a\":\"\\u12G4\"}", "{\"a\":\"\\u12\"}", "{\"a\":\"tab\there\"}", "{\"a\":[1,]}",
            "{\"a\":[1 2]}", "{\"a\":1} x", "{\"a\":1}}", "{\"a\":{\"b\":[}}"};
        for (String text : bad) {
            assertThrowsJson(text, () -> new JsonObject(text));
        }
    }

    interface Call {
        void run() throws Exception;
    }

    private static void assertThrowsJson(String input, Call call) {
        try {
            call.run();
            fail("no JsonException for " + input);
        } catch (JsonException expected) {
        } catch (Exception e) {
            fail("wrong exception: " + e);
        }
    }
}
