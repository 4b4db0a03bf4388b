/*
 * Unchecked IllegalArgumentException subtype that only passes its message to the superclass.
 */
package app.core;

public final class InputValidationException extends IllegalArgumentException {
    public InputValidationException(String str) {
        super(str);
    }
}
