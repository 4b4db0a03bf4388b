package app.core;

/**
 * The data does not fit in any QR version.
 */
public final class QrException extends IllegalArgumentException {
    public QrException(String message) {
        super(message);
    }
}
