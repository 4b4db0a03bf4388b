package app.core;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Audio stream parameters from SETUP: the AES key and IV (null when unencrypted), samples per
 * frame, sample rate, channel count, the ALAC format bytes and the compression type (8 AAC-ELD).
 */
public final class AnnounceParams {
    public final byte[] aesKey;
    public final byte[] aesIv;
    public final int frameLength;
    public final int sampleSize;
    public final int channelCount;
    public final byte[] alacConfig;
    public final int codecId;

    public AnnounceParams(byte[] aesKey, byte[] aesIv, int frameLength, int sampleRate, int channelCount, byte[] alacConfig, int codecId) {
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.frameLength = frameLength;
        this.sampleSize = sampleRate;
        this.channelCount = channelCount;
        this.alacConfig = alacConfig;
        this.codecId = codecId;
    }

    public final byte[] provideFairplayOptions() {
        return this.aesKey;
    }

    public final byte[] keyBytes() {
        return this.aesIv;
    }

    public final int getKeepFullQueue() {
        return this.frameLength;
    }

    public final int getServerIndex() {
        return this.sampleSize;
    }

    public final int isActive() {
        return this.channelCount;
    }

    public final byte[] getFormatBytes() {
        return this.alacConfig;
    }

    public final int getChunkDurationMs() {
        return this.codecId;
    }

    /**
     * Decrypts an RTP audio payload with AES-128-CBC, the IV fresh for every packet. Only whole
     * 16-byte blocks are encrypted; the trailing bytes are sent in the clear. Without a key the
     * payload is returned as it is.
     */
    public static byte[] decryptPayload(byte[] payload, byte[] key, byte[] iv) throws java.security.GeneralSecurityException {
        if (key == null || iv == null) {
            return payload;
        }
        int encrypted = payload.length / 16 * 16;
        byte[] out = payload.clone();
        if (encrypted > 0) {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            cipher.doFinal(payload, 0, encrypted, out, 0);
        }
        return out;
    }
}
