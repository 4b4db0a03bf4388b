/*
 * Wraps the SessionInfo of the session holding the receiver as a SessionHandle value; equality,
 * hash code and text all come from that info alone.
 */
package app.core;

/**
 * Another session holds the receiver; {@link #info} is that session.
 */
public final class ActiveSession implements SessionHandle {
    public final SessionInfo info;

    public ActiveSession(SessionInfo info) {
        // Rejects null here, so hashCode can dereference info without a check.
        MediaUtil.checkParameterNotNull(info, "info");
        this.info = info;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof ActiveSession && MediaUtil.objectsEqual(this.info, ((ActiveSession) obj).info));
    }

    @Override
    public final int hashCode() {
        return this.info.hashCode();
    }

    @Override
    public final String toString() {
        return "ActiveSession(info=" + this.info + ')';
    }
}
