package app.core;

import java.io.Serializable;

/**
 * The failed outcome of a call that was run with its throwable caught: it holds the cause in place
 * of a value.
 */
public class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }
}
