package app.core;

/**
 * The update service could not be used: not configured, or it refused the request.
 */
public final class ServiceException extends RuntimeException {
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
