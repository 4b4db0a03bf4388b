/*
 * Narrows a JsonValue to one Java type with an instanceof test. Any other kind gives null, and so
 * does a null input, since instanceof is false for null.
 */
package app.core;

import java.util.Map;

/**
 * Reads a {@link JsonValue} as one kind; a value of another kind gives null.
 */
public final class JsonValues {

    private JsonValues() {
    }

    public static String asString(JsonValue value) {
        return value instanceof JsonString ? ((JsonString) value).content : null;
    }

    public static Double asDouble(JsonValue value) {
        return value instanceof JsonNumber ? Double.valueOf(((JsonNumber) value).value) : null;
    }

    public static Boolean asBoolean(JsonValue value) {
        // Only the literal text true maps to TRUE; any other literal content gives FALSE.
        return value instanceof JsonLiteral ? Boolean.valueOf(((JsonLiteral) value).content.equals("true")) : null;
    }

    public static Map<String, JsonValue> asObject(JsonValue value) {
        return value instanceof JsonObject ? ((JsonObject) value).content : null;
    }

    public static Map<String, JsonValue> asMap(JsonValue value) {
        return asObject(value);
    }
}
