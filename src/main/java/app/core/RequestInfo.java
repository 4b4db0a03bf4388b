/*
 * Immutable description of one playback request, in which only url must be non-null. The
 * constructor rejects a null url, while mimeType, title and token may be null. equals compares the
 * four fields in order, and hashCode mixes them in that same order.
 */
package app.core;

/**
 * A media request as the playback screen receives it: url, MIME type, title and the sender's
 * metadata token it was built from. Equality and hash use all four fields.
 */
public final class RequestInfo {
    public final String url;
    public final String mimeType;
    public final String title;
    public final String token;

    public RequestInfo(String url, String mimeType, String title, String token) {
        // hashCode calls url.hashCode() without a null guard, so this check is what keeps hashing
        // from failing; the other three fields are guarded there instead.
        MediaUtil.checkParameterNotNull(url, "url");
        this.url = url;
        this.mimeType = mimeType;
        this.title = title;
        this.token = token;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RequestInfo)) {
            return false;
        }
        RequestInfo other = (RequestInfo) obj;
        return MediaUtil.objectsEqual(this.url, other.url) && MediaUtil.objectsEqual(this.mimeType, other.mimeType) && MediaUtil.objectsEqual(this.title, other.title) && MediaUtil.objectsEqual(this.token, other.token);
    }

    @Override
    public final int hashCode() {
        int result = this.url.hashCode();
        // A null field adds 0; each earlier total is multiplied by 31 before the next field is
        // added, so the same values in different fields give different hashes.
        result = (result * 31) + (this.mimeType == null ? 0 : this.mimeType.hashCode());
        result = (result * 31) + (this.title == null ? 0 : this.title.hashCode());
        return (result * 31) + (this.token == null ? 0 : this.token.hashCode());
    }

    @Override
    public final String toString() {
        return "RequestInfo(url=" + this.url + ", mimeType=" + this.mimeType + ", title=" + this.title + ", token=" + this.token + ')';
    }
}
