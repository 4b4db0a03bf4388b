package app.core;

/** The mirror connection closed or sent a size that is refused. */
public final class Incomplete implements LoadResult {
    public static final Incomplete INSTANCE = new Incomplete();

    private Incomplete() {
    }

    @Override
    public final String toString() {
        return "Closed";
    }
}
