/*
 * Immutable value of three strings. Equality compares all three with MediaUtil.objectsEqual, and
 * hashCode hashes the same three fields in the same order, so equal values share a hash.
 */
package app.core;

/**
 * A web page a Cast sender asked the receiver to open.
 */
public final class CastWebParams implements Signal2 {
    public final String appId;
    public final String url;
    public final String title;

    public CastWebParams(String appId, String url, String title) {
        this.appId = appId;
        this.url = url;
        this.title = title;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastWebParams)) {
            return false;
        }
        CastWebParams other = (CastWebParams) obj;
        return MediaUtil.objectsEqual(this.appId, other.appId) && MediaUtil.objectsEqual(this.url, other.url) && MediaUtil.objectsEqual(this.title, other.title);
    }

    @Override
    public final int hashCode() {
        // Objects.hash accepts null fields, so a missing title or appId still hashes.
        return java.util.Objects.hash(this.appId, this.url, this.title);
    }

    @Override
    public final String toString() {
        return "CastWebParams(appId=" + this.appId + ", url=" + this.url + ", title=" + this.title + ")";
    }
}
