/*
 * IllegalStateException subtype whose constructor only passes its message to the superclass.
 */
package app.core;

public final class UnexpectedStateException extends IllegalStateException {
    public UnexpectedStateException(String str) {
        super(str);
    }
}
