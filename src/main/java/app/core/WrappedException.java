/*
 * Exception that wraps a cause together with an int code, both handed to CodedIOException.
 */
package app.core;

public final class WrappedException extends CodedIOException {
    public WrappedException(Exception cause, int code) {
        super(cause, code);
    }
}
