/*
 * Immutable key for one receiving session. All three fields must be non-null, which lets hashCode
 * call hashCode on each field without null guards.
 */
package app.core;

/**
 * One receiving session: its id, the protocol that opened it and the kind of media it shows.
 * Equality and hash use all three fields.
 */
public final class SessionInfo {
    public final String sessionId;
    public final CastProtocol protocol;
    public final MediaType mediaType;

    public SessionInfo(String sessionId, CastProtocol protocol, MediaType mediaType) {
        MediaUtil.checkParameterNotNull(sessionId, "id");
        MediaUtil.checkParameterNotNull(protocol, "protocol");
        MediaUtil.checkParameterNotNull(mediaType, "mediaType");
        this.sessionId = sessionId;
        this.protocol = protocol;
        this.mediaType = mediaType;
    }

    /**
     * SessionStore.add relies on this equality to skip notifying listeners when the same session
     * is registered again.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionInfo)) {
            return false;
        }
        SessionInfo other = (SessionInfo) obj;
        // protocol and mediaType are compared with ==, so they match only when they are the same
        // instances, as constants such as CastProtocol.AIRPLAY are.
        return MediaUtil.objectsEqual(this.sessionId, other.sessionId) && this.protocol == other.protocol && this.mediaType == other.mediaType;
    }

    @Override
    public final int hashCode() {
        // The hash is computed as (id·31 + protocol)·31 + mediaType, using the same field order as
        // equals.
        return (((this.sessionId.hashCode() * 31) + this.protocol.hashCode()) * 31) + this.mediaType.hashCode();
    }

    @Override
    public final String toString() {
        return "SessionInfo(id=" + this.sessionId + ", protocol=" + this.protocol + ", mediaType=" + this.mediaType + ')';
    }
}
