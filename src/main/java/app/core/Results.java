package app.core;

public final class Results {

    private Results() {
    }

    /**
     * The cause held by a {@link Failure}, and null for any other value.
     */
    public static Throwable exceptionOrNull(Object result) {
        return LambdaBase.asThrowable(result);
    }
}
