/*
 * An IOException that also carries an integer code; the four constructors pair the code with
 * nothing else, a cause, a message, or both a message and a cause.
 */
package app.core;

import java.io.IOException;

public class CodedIOException extends IOException {
    public static final int DEFAULT_CODE = 0;
    public final int code;

    public CodedIOException(int code) {
        this.code = code;
    }

    public CodedIOException(Exception cause, int code) {
        super(cause);
        this.code = code;
    }

    public CodedIOException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CodedIOException(String message, Exception cause, int code) {
        super(message, cause);
        this.code = code;
    }
}
