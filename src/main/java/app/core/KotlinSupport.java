package app.core;

import java.io.Closeable;
import java.util.Map;

/**
 * Kotlin-style helpers some callers use: JSON accessors (see {@link JsonValues}) and closing a
 * resource after a block.
 */
public final class KotlinSupport {

    private KotlinSupport() {
    }

    public static Map<String, JsonValue> objectOrNull(JsonValue value) {
        return JsonValues.asObject(value);
    }

    public static String stringOrNull(JsonValue value) {
        return JsonValues.asString(value);
    }

    public static Double doubleOrNull(JsonValue value) {
        return JsonValues.asDouble(value);
    }

    /**
     * Closes the resource after a block. When the block failed with cause, a failure to close is
     * added to cause as suppressed instead of replacing it.
     */
    public static void closeFinally(Closeable resource, Throwable cause) {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            try {
                resource.close();
            } catch (Throwable closeError) {
                throw KotlinSupport.<RuntimeException>sneakyThrow(closeError);
            }
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    // Rethrows a checked exception without declaring it, as Kotlin does.
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
