package app.core;

/** The IPv4 address a sender was seen from on one port, and when (System.nanoTime). */
public final class LanCandidate {
    public final long seenAt;
    public final String address;

    public LanCandidate(long seenAt, String address) {
        this.seenAt = seenAt;
        this.address = address;
    }
}
