package app.core;

import java.util.Map;

/**
 * A value of the app's own JSON model: {@link JsonObject}, {@link JsonArray}, {@link JsonString},
 * {@link JsonNumber}, {@link JsonLiteral} or {@link JsonNull}. Logger2.readValue reads one,
 * MediaHelper.writeJsonValue writes one.
 */
public abstract class JsonValue {

    /** The members when this is an object, else null. */
    public final Map<String, JsonValue> objectValue() {
        return JsonValues.asObject(this);
    }

    /** The text when this is a string, else null. */
    public final String stringValue() {
        return JsonValues.asString(this);
    }
}
