/*
 * Mutable holder pairing a MediaCodec.CryptoInfo with sample timestamp, length, flags and
 * subsample count.
 */
package app.core;

import android.media.MediaCodec;

public final class CryptoSample {
    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
    public long timestampUs;
    public int length;
    public int flags;
    public int subSampleCount;
}
