/*
 * Keeps the HTTP status as statusCode beside the message, so 404 reads "Update server returned
 * HTTP 404".
 */
package app.core;

import java.io.IOException;

/**
 * The update server answered outside 2xx.
 */
public final class UpdateHttpException extends IOException {
    public final int statusCode;

    public UpdateHttpException(int statusCode) {
        super("Update server returned HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
