/*
 * An HttpError subtype whose three constructors pass message, cause, or both straight to the
 * superclass.
 */
package app.core;

public final class ServerException extends HttpError {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }
}
