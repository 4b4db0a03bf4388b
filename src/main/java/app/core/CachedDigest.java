package app.core;

/**
 * APK digests kept while the file's path, length and modification time stay the same.
 */
public final class CachedDigest {
    public final String path;
    public final long length;
    public final long lastModified;
    public final DigestResult result;

    public CachedDigest(String path, long length, long lastModified, DigestResult result) {
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
        this.result = result;
    }
}
