/*
 * Immutable value describing one pending load. The key and source are required and checked for
 * null, while the request and metadata may be null. Equality, hashing and toString all cover the
 * same five fields.
 */
package app.core;

public final class PendingLoad {

    public final String requestKey;
    public final CastingSource source;
    public final RequestInfo mediaRequest;
    public final String metadata;
    public final boolean awaitInitialSeek;

    public PendingLoad(String requestKey, CastingSource source, RequestInfo mediaRequest, String metadata, boolean awaitInitialSeek) {
        MediaUtil.checkParameterNotNull(requestKey, "requestKey");
        MediaUtil.checkParameterNotNull(source, "source");
        this.requestKey = requestKey;
        this.source = source;
        this.mediaRequest = mediaRequest;
        this.metadata = metadata;
        this.awaitInitialSeek = awaitInitialSeek;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingLoad)) {
            return false;
        }
        PendingLoad t = (PendingLoad) obj;
        // Compares every field with a null-tolerant equality. Adding or removing a field means
        // changing equals, hashCode and toString together.
        if (!MediaUtil.objectsEqual(this.requestKey, t.requestKey) || !MediaUtil.objectsEqual(this.source, t.source) || !MediaUtil.objectsEqual(this.mediaRequest, t.mediaRequest) || !MediaUtil.objectsEqual(this.metadata, t.metadata) || this.awaitInitialSeek != t.awaitInitialSeek) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 chain. requestKey and source are hashed directly because
        // the constructor rejects null for them, and the two nullable fields add 0 when null.
        int hashCode = this.requestKey.hashCode();
        int hashCode2 = this.source.hashCode() + (hashCode * 31);
        int hashCode3 = (this.mediaRequest == null ? 0 : this.mediaRequest.hashCode()) + (hashCode2 * 31);
        int metadataHash;
        if (this.metadata == null) {
            metadataHash = 0;
        } else {
            metadataHash = this.metadata.hashCode();
        }
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        return (((hashCode3 * 31) + metadataHash) * 31) + (this.awaitInitialSeek ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "PendingLoad(requestKey=" + this.requestKey + ", source=" + this.source + ", mediaRequest=" + this.mediaRequest + ", metadata=" + this.metadata + ", awaitInitialSeek=" + this.awaitInitialSeek + ")";
    }
}
