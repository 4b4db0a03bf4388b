/*
 * Each static method passes its arguments unchanged to the same-named method of JsonValues or
 * KotlinSupport and returns that method's result, so behaviour on null or mismatched values is
 * whatever the target does.
 */
package app.core;

import java.io.Closeable;
import java.util.Map;

/**
 * Other names some callers use for the JSON accessors of {@link JsonValues} and for
 * {@link KotlinSupport#closeFinally}.
 */
public final class Ac3Util {

    /**
     * Private, so the class holds only static forwarders.
     */
    private Ac3Util() {
    }

    public static String asString(JsonValue value) {
        return JsonValues.asString(value);
    }

    public static Double asDouble(JsonValue value) {
        return JsonValues.asDouble(value);
    }

    public static Boolean asBoolean(JsonValue value) {
        return JsonValues.asBoolean(value);
    }

    public static Map<String, JsonValue> asObject(JsonValue value) {
        return JsonValues.asObject(value);
    }

    public static void closeFinally(Closeable resource, Throwable cause) {
        KotlinSupport.closeFinally(resource, cause);
    }

    /**
     * Another name for closeFinally: it makes the same KotlinSupport call.
     */
    public static void closeWithSuppressed(Closeable resource, Throwable cause) {
        KotlinSupport.closeFinally(resource, cause);
    }
}
