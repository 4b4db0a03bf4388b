package app.core;

/** A completed H.264 frame and whether any of its packets was rebuilt from repair data. */
public final class AssembledFrame {
    public final byte[] data;
    public final boolean recovered;

    public AssembledFrame(byte[] data, boolean recovered) {
        this.data = data;
        this.recovered = recovered;
    }
}
