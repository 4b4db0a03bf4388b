package app.core;

public final class ResultHelper {

    private ResultHelper() {
    }

    /**
     * The cause held by a {@link Failure}, and null for any other value.
     */
    public static Throwable asThrowable(Object result) {
        return LambdaBase.asThrowable(result);
    }
}
