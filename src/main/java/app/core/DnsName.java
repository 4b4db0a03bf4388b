package app.core;

/**
 * A DNS name read from a packet, and the offset just past it in the record that holds it.
 */
public final class DnsName {
    public final String name;
    public final int end;

    public DnsName(String name, int end) {
        this.name = name;
        this.end = end;
    }
}
