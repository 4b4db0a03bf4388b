package app.core;

/**
 * The media a LOAD asked for: url, MIME type, title and the protocol name of the sender. Equality
 * and hash use all four fields.
 */
public final class PlaybackSession {
    public final String uri;
    public final String mimeType;
    public final String title;
    public final String protocol;

    public PlaybackSession(String uri, String mimeType, String title, String protocol) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.title = title;
        this.protocol = protocol;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackSession)) {
            return false;
        }
        PlaybackSession other = (PlaybackSession) obj;
        return uri.equals(other.uri) && mimeType.equals(other.mimeType) && title.equals(other.title) && protocol.equals(other.protocol);
    }

    @Override
    public final int hashCode() {
        return (((((uri.hashCode() * 31) + mimeType.hashCode()) * 31) + title.hashCode()) * 31) + protocol.hashCode();
    }

    @Override
    public final String toString() {
        return "PlaybackSession(uri=" + uri + ", mimeType=" + mimeType + ", title=" + title + ", protocol=" + protocol + ')';
    }
}
