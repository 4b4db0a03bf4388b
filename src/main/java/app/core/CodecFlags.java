/*
 * Immutable pair of an index and an enabled flag with value equality; EMPTY is index 0, disabled.
 */
package app.core;

public final class CodecFlags {
    public static final CodecFlags EMPTY = new CodecFlags(0, false);
    public final boolean enabled;
    public final int index;

    public CodecFlags(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CodecFlags.class != obj.getClass()) {
            return false;
        }
        CodecFlags codecFlags = (CodecFlags) obj;
        return this.index == codecFlags.index && this.enabled == codecFlags.enabled;
    }

    /**
     * Shifts the index left one bit and adds the flag, so (3, true) hashes to 7 and (3, false) to
     * 6.
     */
    @Override
    public final int hashCode() {
        return (this.index << 1) + (this.enabled ? 1 : 0);
    }
}
