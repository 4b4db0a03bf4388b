/*
 * Wraps a list of JSON values as one array value, storing the given list reference.
 */
package app.core;

import java.util.List;

/**
 * A JSON array.
 */
public final class JsonArray extends JsonValue {
    public final List<JsonValue> content;

    public JsonArray(List<? extends JsonValue> content) {
        this.content = (List<JsonValue>) content;
    }
}
