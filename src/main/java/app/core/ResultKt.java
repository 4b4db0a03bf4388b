package app.core;

public final class ResultKt {

    private ResultKt() {
    }

    /**
     * The cause held by a {@link Failure}, and null for any other value.
     */
    public static Throwable asThrowable(Object result) {
        return LambdaBase.asThrowable(result);
    }
}
