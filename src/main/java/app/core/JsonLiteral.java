package app.core;

/**
 * The JSON literal true or false; content is its text.
 */
public final class JsonLiteral extends JsonValue {
    public final String content;

    public JsonLiteral(boolean value) {
        this.content = String.valueOf(value);
    }
}
