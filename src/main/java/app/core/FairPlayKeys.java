package app.core;

/**
 * The keys of one mirror session: the session id, the sender's address, and the 16-byte work key
 * and AES IV (both null for an unencrypted stream).
 */
public final class FairPlayKeys {
    public final String id;
    public final String source;
    public final byte[] workKey;
    public final byte[] aesIv;

    public FairPlayKeys(String id, String source, byte[] workKey, byte[] aesIv) {
        this.id = id;
        this.source = source;
        this.workKey = workKey;
        this.aesIv = aesIv;
    }

    /** The same session with the given key and IV. */
    public static FairPlayKeys create(FairPlayKeys keys, byte[] workKey, byte[] aesIv) {
        return new FairPlayKeys(keys.id, keys.source, workKey, aesIv);
    }
}
