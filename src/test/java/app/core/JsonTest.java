package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    private static JsonValue read(String text) {
        return new StreamParser(text).readValue();
    }

    private static String write(JsonValue value) {
        StringBuilder builder = new StringBuilder();
        MediaHelper.writeJsonValue(builder, value);
        return builder.toString();
    }

    @Test
    public void objectsAndArraysRoundTrip() {
        String text = "{\"b\":[1,\"x\",[],{}],\"a\":{\"c\":null}}";
        assertEquals(text, write(read(text)));
    }

    @Test
    public void stringsWithEscapesRoundTrip() {
        String text = "\"q\\\" b\\\\ n\\n t\\t u\\u0001 \\u00e9\"";
        JsonValue value = read(text);
        assertEquals("q\" b\\ n\n t\t u\u0001 \u00e9", JsonValues.asString(value));
        assertEquals("\"q\\\" b\\\\ n\\n t\\t u\\u0001 \u00e9\"", write(value));
    }

    @Test
    public void numbersKeepTheirValue() {
        assertEquals(-12500.0, JsonValues.asDouble(read("-12.5e+3")), 0.0);
        assertEquals("[3,-0.25,1.0E20]", write(read("[3.0,-0.25,1e20]")));
    }

    @Test
    public void literalsRoundTrip() {
        assertEquals("[true,false,null]", write(read("[true,false,null]")));
        assertTrue(read("null") == JsonNull.INSTANCE);
    }

    @Test
    public void writesBuiltValues() {
        Map<String, JsonValue> members = new LinkedHashMap<>();
        members.put("n", new JsonNumber(7));
        members.put("s", new JsonString("a\"b"));
        members.put("l", new JsonArray(Arrays.asList(new JsonLiteral(false), JsonNull.INSTANCE)));
        assertEquals("{\"n\":7,\"s\":\"a\\\"b\",\"l\":[false,null]}", write(new JsonObject(members)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedDocumentIsAnError() {
        read("{\"a\":1,}");
    }
}
