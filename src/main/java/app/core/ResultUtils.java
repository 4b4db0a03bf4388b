package app.core;

public final class ResultUtils {

    private ResultUtils() {
    }

    /**
     * The cause held by a {@link Failure}, and null for any other value.
     */
    public static Throwable exceptionOrNull(Object result) {
        return LambdaBase.asThrowable(result);
    }
}
