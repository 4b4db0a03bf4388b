/*
 * Parses a 32-bit MPEG audio frame header into version, layer, sample rate, samples per frame,
 * bitrate, frame length and channel count. parseHeader returns false and leaves every field
 * untouched unless all checks pass; the field values come from MediaUtil lookup tables indexed by
 * header bits.
 */
package app.core;

import java.io.Serializable;

public final class FrameHeader {
    public int bitrate;
    public int channelCount;
    public int frameLength;
    public Serializable layer;
    public int sampleRate;
    public int samplesPerFrame;
    public int version;

    public boolean parseHeader(int header) {
        // The top 11 bits must all be set (frame sync); version bits 1, layer bits 0, bitrate
        // index 0 or 15 and sample-rate index 3 are rejected below.
        if ((header & (-2097152)) != -2097152) {
            return false;
        }
        int versionBits = (header >>> 19) & 3;
        if (versionBits == 1) {
            return false;
        }
        int layerBits = (header >>> 17) & 3;
        if (layerBits == 0) {
            return false;
        }
        int bitrateIndex = (header >>> 12) & 15;
        if (bitrateIndex != 0 && bitrateIndex != 15) {
            int sampleRateIndex = (header >>> 10) & 3;
            if (sampleRateIndex == 3) {
                return false;
            }
            this.version = versionBits;
            this.layer = MediaUtil.mimeTypes[3 - layerBits];
            int baseSampleRate = MediaUtil.sampleRates[sampleRateIndex];
            this.sampleRate = baseSampleRate;
            // Version bits 2 halve the base rate and 0 quarter it; 3 keeps it. A base of 44100
            // with version bits 2 gives 22050.
            if (versionBits == 2) {
                this.sampleRate = baseSampleRate / 2;
            } else if (versionBits == 0) {
                this.sampleRate = baseSampleRate / 4;
            }
            int padding = (header >>> 9) & 1;
            // Layer bits 3 give 384 samples, 2 give 1152, and 1 gives 1152 only for version bits
            // 3, else 576.
            int samples = 1152;
            if (layerBits != 1) {
                if (layerBits != 2) {
                    if (layerBits != 3) {
                        throw new IllegalArgumentException();
                    }
                    samples = 384;
                }
            } else if (versionBits != 3) {
                samples = 576;
            }
            this.samplesPerFrame = samples;
            // Lengths use integer division plus the padding bit; layer bits 3 count in groups of
            // four, hence the final multiplication. Example: bitrate 128000, sample rate 44100,
            // version bits 3, layer bits 2, no padding gives 128000 * 144 / 44100 = 417.
            if (layerBits == 3) {
                int layerBitrate;
                if (versionBits == 3) {
                    layerBitrate = MediaUtil.bitratesLayer1[bitrateIndex - 1];
                } else {
                    layerBitrate = MediaUtil.bitratesLayer2[bitrateIndex - 1];
                }
                this.bitrate = layerBitrate;
                this.frameLength = (((layerBitrate * 12) / this.sampleRate) + padding) * 4;
            } else if (versionBits == 3) {
                int layerBitrate;
                if (layerBits == 2) {
                    layerBitrate = MediaUtil.bitratesLayer3[bitrateIndex - 1];
                } else {
                    layerBitrate = MediaUtil.bitratesLayer3Mpeg2[bitrateIndex - 1];
                }
                this.bitrate = layerBitrate;
                this.frameLength = ((layerBitrate * 144) / this.sampleRate) + padding;
            } else {
                this.bitrate = MediaUtil.bitratesLowRate[bitrateIndex - 1];
                this.frameLength = ((layerBits == 1 ? 72 : 144) * this.bitrate) / this.sampleRate + padding;
            }
            // Channel mode 3 counts as one channel; every other mode counts as two.
            this.channelCount = ((header >> 6) & 3) == 3 ? 1 : 2;
            return true;
        }
        return false;
    }
}
