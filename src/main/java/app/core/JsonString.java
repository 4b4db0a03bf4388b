package app.core;

/**
 * A JSON string; content is the unescaped text.
 */
public final class JsonString extends JsonValue {
    public final String content;

    public JsonString(String content) {
        this.content = content;
    }
}
