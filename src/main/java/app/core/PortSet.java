/*
 * Holds the three mirror ports as one value that is compared field by field.
 */
package app.core;

/** The mirror listener ports actually bound: data (a), control (b) and event (c). */
public final class PortSet {
    public final int a;
    public final int b;
    public final int c;

    public PortSet(int dataPort, int controlPort, int eventPort) {
        this.a = dataPort;
        this.b = controlPort;
        this.c = eventPort;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PortSet)) {
            return false;
        }
        PortSet that = (PortSet) other;
        return this.a == that.a && this.b == that.b && this.c == that.c;
    }

    @Override
    public final int hashCode() {
        // Each port is folded in with multiplier 31. For example, ports 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        return (this.a * 31 + this.b) * 31 + this.c;
    }

    @Override
    public final String toString() {
        // The text labels the fields data, control and event instead of a, b and c.
        return "MirrorPorts(data=" + this.a + ", control=" + this.b + ", event=" + this.c + ")";
    }
}
