package app.core;

import static org.junit.Assert.assertEquals;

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
        String text = "{\"b\":[1,\"x\",[],{},true,false],\"a\":{\"c\":null}}";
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

    @Test(expected = IllegalArgumentException.class)
    public void malformedDocumentIsAnError() {
        read("{\"a\":1,}");
    }
}
