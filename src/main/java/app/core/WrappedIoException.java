/*
 * Unchecked wrapper for an IOException. cause stays fixed, while currentCause starts equal to it
 * and can be replaced.
 */
package app.core;

import java.io.IOException;

public final class WrappedIoException extends RuntimeException {
    public final IOException cause;
    public IOException currentCause;

    public WrappedIoException(IOException exception) {
        super(exception);
        this.cause = exception;
        currentCause = exception;
    }
}
