package app.core;

/**
 * One output rate to try for the RAOP AudioTrack, with the game usage and low-latency flags.
 */
public final class RateCandidate {
    public final int sampleRate;
    public final boolean gaming;
    public final boolean lowLatency;

    public RateCandidate(int sampleRate, boolean gaming, boolean lowLatency) {
        this.sampleRate = sampleRate;
        this.gaming = gaming;
        this.lowLatency = lowLatency;
    }

    public final int getServerIndex() {
        return this.sampleRate;
    }

    public final boolean getGaming() {
        return this.gaming;
    }

    public final boolean getLowLatency() {
        return this.lowLatency;
    }

    @Override
    public final String toString() {
        return "RaopOutputProfile(sampleRate=" + this.sampleRate + ", gaming=" + this.gaming + ", lowLatency=" + this.lowLatency + ")";
    }
}
