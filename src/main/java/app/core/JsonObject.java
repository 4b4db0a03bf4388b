package app.core;

import java.util.Map;

/**
 * A JSON object; content keeps the members in their order.
 */
public final class JsonObject extends JsonValue {
    public final Map<String, JsonValue> content;

    public JsonObject(Map<String, ? extends JsonValue> content) {
        this.content = (Map<String, JsonValue>) content;
    }
}
