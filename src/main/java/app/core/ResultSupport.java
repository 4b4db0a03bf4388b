package app.core;

public final class ResultSupport {

    private ResultSupport() {
    }

    /**
     * The cause held by a {@link Failure}, and null for any other value.
     */
    public static Throwable exceptionOrNull(Object result) {
        return LambdaBase.asThrowable(result);
    }

    public static Throwable errorOrNull(Object result) {
        return LambdaBase.asThrowable(result);
    }
}
