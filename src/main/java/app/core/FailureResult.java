package app.core;

/**
 * A {@link Failure} under the name some callers use.
 */
public final class FailureResult extends Failure {

    public FailureResult(Throwable cause) {
        super(cause);
    }
}
