/*
 * One random UUID string, created once at class initialization and shared by every reader.
 */
package app.core;

import java.util.UUID;

public abstract class RandomIdHolder {
    public static final String SESSION_ID;

    static {
        String string = UUID.randomUUID().toString();
        MediaUtil.checkNotNullNamed(string, "toString(...)");
        SESSION_ID = string;
    }
}
