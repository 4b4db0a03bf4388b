package app.core;

/**
 * The restore failed; message is the string resource the dialog shows.
 */
public final class RecoveryFailure implements RecoveryResult {
    public final int message;

    public RecoveryFailure(int message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecoveryFailure && ((RecoveryFailure) other).message == this.message;
    }

    @Override
    public int hashCode() {
        return this.message;
    }
}
