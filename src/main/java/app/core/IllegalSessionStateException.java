/*
 * IllegalStateException carrying only the given message.
 */
package app.core;

public final class IllegalSessionStateException extends IllegalStateException {
    public IllegalSessionStateException(String message) {
        super(message);
    }
}
