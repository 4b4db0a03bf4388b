package app.core;

import java.io.IOException;

/** Thrown by RtspParser when the bytes read do not form a request. */
public final class MalformedRequestException extends IOException {
    public MalformedRequestException(String message) {
        super(message);
    }
}
