package app.core;

/**
 * The LOAD that the playback screen is expected to show: the command revision and the session id.
 * Equality and hash use both fields.
 */
public final class PlaybackCommand {
    public final long revision;
    public final String sessionId;

    public PlaybackCommand(long revision, String sessionId) {
        MediaUtil.checkParameterNotNull(sessionId, "sessionId");
        this.revision = revision;
        this.sessionId = sessionId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackCommand)) {
            return false;
        }
        PlaybackCommand other = (PlaybackCommand) obj;
        return this.revision == other.revision && MediaUtil.objectsEqual(this.sessionId, other.sessionId);
    }

    @Override
    public final int hashCode() {
        return (Long.hashCode(this.revision) * 31) + this.sessionId.hashCode();
    }

    @Override
    public final String toString() {
        return "PlaybackCommand(revision=" + this.revision + ", sessionId=" + this.sessionId + ')';
    }
}
