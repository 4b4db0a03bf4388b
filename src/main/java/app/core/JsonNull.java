package app.core;

/**
 * The JSON literal null.
 */
public final class JsonNull extends JsonValue {
    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }
}
