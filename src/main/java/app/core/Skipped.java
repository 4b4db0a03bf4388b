package app.core;

/** No header byte arrived before the read timeout. */
public final class Skipped implements LoadResult {
    public static final Skipped INSTANCE = new Skipped();

    private Skipped() {
    }

    @Override
    public final String toString() {
        return "Idle";
    }
}
