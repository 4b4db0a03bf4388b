/*
 * Immutable record bundling an AudioTrack with the rate profile it was built from. It also holds
 * whether low latency was granted, minimum and capacity sizes in bytes, effective and maximum
 * frame counts, and output samples per packet. Equality, hashing and the text form cover all eight
 * fields, and each field has a getter.
 */
package app.core;

import android.media.AudioTrack;

public final class RaopAudioTrack {
    public final AudioTrack track;
    public final RateCandidate profile;
    public final boolean lowLatencyGranted;
    public final int minimumBytes;
    public final int capacityBytes;
    public final int effectiveFrames;
    public final int maximumFrames;
    public final int outputSamplesPerPacket;

    public RaopAudioTrack(AudioTrack track, RateCandidate profile, boolean lowLatencyGranted, int minimumBytes, int capacityBytes, int effectiveFrames, int maximumFrames, int outputSamplesPerPacket) {
        this.track = track;
        this.profile = profile;
        this.lowLatencyGranted = lowLatencyGranted;
        this.minimumBytes = minimumBytes;
        this.capacityBytes = capacityBytes;
        this.effectiveFrames = effectiveFrames;
        this.maximumFrames = maximumFrames;
        this.outputSamplesPerPacket = outputSamplesPerPacket;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RaopAudioTrack)) return false;

        RaopAudioTrack that = (RaopAudioTrack) other;
        if (!MediaUtil.objectsEqual(this.track, that.track)) {
            return false;
        } else if (!MediaUtil.objectsEqual(this.profile, that.profile)) {
            return false;
        } else if (this.lowLatencyGranted != that.lowLatencyGranted) {
            return false;
        } else if (this.minimumBytes != that.minimumBytes) {
            return false;
        } else if (this.capacityBytes != that.capacityBytes) {
            return false;
        } else if (this.effectiveFrames != that.effectiveFrames) {
            return false;
        } else if (this.maximumFrames != that.maximumFrames) {
            return false;
        } else {
            return this.outputSamplesPerPacket == that.outputSamplesPerPacket;
        }
    }

    @Override
    public final int hashCode() {
        // Chains the eight fields in the same order as equals with multiplier 31, turning the flag
        // into 1231 or 1237.
        int result = this.track.hashCode();
        result = result * 31 + this.profile.hashCode();
        result = result * 31 + (this.lowLatencyGranted ? 1231 : 1237);
        result = result * 31 + this.minimumBytes;
        result = result * 31 + this.capacityBytes;
        result = result * 31 + this.effectiveFrames;
        result = result * 31 + this.maximumFrames;
        result = result * 31 + this.outputSamplesPerPacket;
        return result;
    }

    @Override
    public final String toString() {
        // The text form is labelled CreatedRaopAudioTrack, not with the class name, so log
        // searches need that label.
        return "CreatedRaopAudioTrack(track=" + this.track + ", profile=" + this.profile + ", lowLatencyGranted=" + this.lowLatencyGranted + ", minimumBytes=" + this.minimumBytes + ", capacityBytes=" + this.capacityBytes + ", effectiveFrames=" + this.effectiveFrames + ", maximumFrames=" + this.maximumFrames + ", outputSamplesPerPacket=" + this.outputSamplesPerPacket + ")";
    }

    /**
     * Each getter returns the stored field; the track is the instance passed to the constructor.
     */
    public final AudioTrack getTrack() {
        return this.track;
    }

    public final RateCandidate getProfile() {
        return this.profile;
    }

    public final boolean getLowLatencyGranted() {
        return this.lowLatencyGranted;
    }

    public final int getMinimumBytes() {
        return this.minimumBytes;
    }

    public final int getCapacityBytes() {
        return this.capacityBytes;
    }

    public final int getEffectiveFrames() {
        return this.effectiveFrames;
    }

    public final int getMaximumFrames() {
        return this.maximumFrames;
    }

    public final int getOutputSamplesPerPacket() {
        return this.outputSamplesPerPacket;
    }
}
