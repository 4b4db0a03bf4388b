package app.core;

import kotlin.jvm.functions.Function1;

/**
 * The packets of one Windows H.264 frame received so far. Mode 1 is plain (MHV1), mode 2 has one
 * XOR repair packet over every data packet (MHV2), mode 3 has two XOR parity packets, one over
 * the even and one over the odd data indexes (MHV3). Extended frames (a known frameSize) are
 * written straight into frameBuffer, every packet but the last holding 1300 bytes; plain frames
 * keep one fragment per index.
 */
public final class H264FrameAssembly {
    public static final int PACKET_BYTES = 1300;

    public final int packetCount;
    public final Integer frameSize;
    public final int mode;
    public final byte[][] fragments;
    public final byte[] frameBuffer;
    public final boolean[] received;
    public final int[] sizes;
    public final byte[][] parityPackets;
    public byte[] duplicate;
    public int receivedCount;
    public int recoveredCount;

    public H264FrameAssembly(int packetCount, Integer frameSize, int mode) {
        this.packetCount = packetCount;
        this.frameSize = frameSize;
        this.mode = mode;
        this.frameBuffer = frameSize != null ? new byte[frameSize] : null;
        this.fragments = frameSize != null ? null : new byte[packetCount][];
        this.received = new boolean[packetCount];
        this.sizes = new int[packetCount];
        this.parityPackets = new byte[2][];
    }

    /** Length of data packet index: 1300, or the remainder for the last one of a sized frame. */
    public final int expectedLength(int index) {
        if (this.frameSize == null) {
            return -1;
        }
        int lastIndex = this.packetCount - 1;
        return index == lastIndex ? this.frameSize - lastIndex * PACKET_BYTES : PACKET_BYTES;
    }

    /**
     * Rebuilds data packet missingIndex from a repair packet: the repair bytes XORed with every
     * other received packet the repair covers (covers gives true for an index). Nothing happens
     * when another covered packet is missing too.
     */
    public final void recover(int missingIndex, byte[] repair, Function1 covers) {
        if (this.received[missingIndex]) {
            return;
        }
        byte[] rebuilt = repair.clone();
        for (int index = 0; index < this.packetCount; index++) {
            if (index == missingIndex || !((Boolean) covers.invoke(index))) {
                continue;
            }
            if (!this.received[index]) {
                return;
            }
            int length = this.sizes[index];
            if (this.frameBuffer != null) {
                int offset = index * PACKET_BYTES;
                for (int i = 0; i < length && i < rebuilt.length; i++) {
                    rebuilt[i] ^= this.frameBuffer[offset + i];
                }
            } else {
                byte[] fragment = this.fragments[index];
                for (int i = 0; i < length && i < rebuilt.length; i++) {
                    rebuilt[i] ^= fragment[i];
                }
            }
        }
        int length = expectedLength(missingIndex);
        if (length < 0) {
            length = rebuilt.length;
        }
        if (length > rebuilt.length) {
            return;
        }
        if (this.frameBuffer != null) {
            System.arraycopy(rebuilt, 0, this.frameBuffer, missingIndex * PACKET_BYTES, length);
        } else {
            this.fragments[missingIndex] = java.util.Arrays.copyOf(rebuilt, length);
        }
        this.received[missingIndex] = true;
        this.sizes[missingIndex] = length;
        this.receivedCount++;
        this.recoveredCount++;
    }
}
