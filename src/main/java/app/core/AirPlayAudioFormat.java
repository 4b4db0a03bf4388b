/*
 * Immutable value holding four integers that describe an audio stream: source and output sample
 * rates, channel count and source samples per packet. equals and hashCode compare all four fields.
 * toString prints them under the RaopAudioOutputFormat label rather than the class name.
 */
package app.core;

public final class AirPlayAudioFormat {
    public final int sourceSampleRate;
    public final int outputSampleRate;
    public final int channels;
    public final int sourceSamplesPerPacket;

    public AirPlayAudioFormat(int sourceSampleRate, int outputSampleRate, int channels, int sourceSamplesPerPacket) {
        this.sourceSampleRate = sourceSampleRate;
        this.outputSampleRate = outputSampleRate;
        this.channels = channels;
        this.sourceSamplesPerPacket = sourceSamplesPerPacket;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AirPlayAudioFormat)) {
            return false;
        }
        AirPlayAudioFormat that = (AirPlayAudioFormat) other;
        int otherSourceSampleRate = that.sourceSampleRate;
        if (this.sourceSampleRate != otherSourceSampleRate) {
            return false;
        }
        if (outputSampleRate != that.outputSampleRate) {
            return false;
        }
        if (channels != that.channels) {
            return false;
        }
        return sourceSamplesPerPacket == that.sourceSamplesPerPacket;
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 fold in field order. For example, rates 44100 and 48000 with 2
        // channels and 352 samples give ((44100*31+48000)*31+2)*31+352 = 1359911514. Larger inputs
        // simply wrap on int overflow.
        return ((sourceSampleRate * 31 + outputSampleRate) * 31 + channels) * 31 + sourceSamplesPerPacket;
    }

    @Override
    public final String toString() {
        return "RaopAudioOutputFormat(sourceSampleRate=" + sourceSampleRate + ", outputSampleRate=" + outputSampleRate
                + ", channels=" + channels + ", sourceSamplesPerPacket=" + sourceSamplesPerPacket + ")";
    }

    /**
     * Despite its name, this returns the source sample rate.
     */
    public final int getContentLength() {
        return this.sourceSampleRate;
    }

    /**
     * Despite its name, this returns the channel count.
     */
    public final int getRaopPort() {
        return this.channels;
    }

    /**
     * Despite its name, this returns the samples per source packet.
     */
    public final int getLogLevel() {
        return this.sourceSamplesPerPacket;
    }
}
