/*
 * Pairs a readable channel with a byte count and an int selector, and closes the channel quietly
 * through TimeZones.closeQuietly when the resource is closed. The selector only decides which
 * concrete type getSource casts the channel to: 0 expects a Buffer2 and any other value a
 * BufferedInput, so a channel of the other type makes the cast throw ClassCastException. getOffset
 * returns the stored byte count for every selector value.
 */
package app.core;

import java.io.Closeable;

public final class ClosableResource implements Closeable {

    public final int maxHeight;

    public final long requestedBytes;

    public final ReadableChannel source;

    public ClosableResource(long j, ReadableChannel readableChannel, int i) {

        this.maxHeight = i;

        this.requestedBytes = j;

        this.source = readableChannel;
    }

    @Override
    public final void close() {

        // close goes through getSource, so the same cast rule applies when closing.
        ReadableChannel readableChannel = getSource();

        TimeZones.closeQuietly(readableChannel);
    }

    public final long getOffset() {

        int maxHeight = this.maxHeight;

        switch (maxHeight) {

            case 0:
                return this.requestedBytes;

            default:
                return this.requestedBytes;
        }
    }

    public final ReadableChannel getSource() {

        int maxHeight = this.maxHeight;

        switch (maxHeight) {

            case 0:
                return (Buffer2) this.source;

            default:
                return (BufferedInput) this.source;
        }
    }

}
