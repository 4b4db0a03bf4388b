/*
 * Wraps one non-null SessionInfo as a SessionHandle. Equality, hash and string form all come from
 * that session alone.
 */
package app.core;

public final class AlreadyActive implements SessionHandle {
    public final SessionInfo session;

    public AlreadyActive(SessionInfo sessionInfo) {
        MediaUtil.checkParameterNotNull(sessionInfo, "session");
        this.session = sessionInfo;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlreadyActive)) {
            return false;
        }
        AlreadyActive alreadyActive = (AlreadyActive) obj;
        // Equal exactly when the wrapped sessions are equal, which keeps equals consistent with
        // hashCode.
        return MediaUtil.objectsEqual(this.session, alreadyActive.session);
    }

    public final int hashCode() {
        return this.session.hashCode();
    }

    public final String toString() {
        return "AlreadyActive(session=" + this.session + ')';
    }
}
