/*
 * Immutable pair of an int mask and a boolean flag.
 */
package app.core;

public final class FrameFlags {
    public final int mask;
    public final boolean flag;

    public FrameFlags(int code, int mask, boolean flag) {
        this.mask = mask;
        this.flag = flag;
    }
}
