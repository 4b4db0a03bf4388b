/*
 * Mutable edit record made of a type code with start and end values.
 */
package app.core;

public final class EditOp {
    public int type;
    public int start;
    public int end;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditOp)) return false;
        EditOp other = (EditOp) o;
        if (type != other.type) return false;
        // A move between adjacent positions equals its reverse: mv with start 3, end 4 equals mv
        // with start 4, end 3. Otherwise both start and end must match.
        if (type == 8 && Math.abs(end - start) == 1
                && end == other.start && start == other.end) {
            return true;
        }
        if (end != other.end) return false;
        return start == other.start;
    }

    @Override
    public final int hashCode() {
        return 31 * (31 * type + start) + end;
    }

    @Override
    public final String toString() {
        // Type codes print as 1 add, 2 rm, 4 up, 8 mv and anything else ??; the identity hash
        // tells instances apart.
        return Integer.toHexString(System.identityHashCode(this))
                + "[" + ((type != 1) ? ((type != 2) ? ((type != 4) ? ((type != 8) ? "??" : "mv") : "up") : "rm") : "add")
                + ",s:" + start + "c:" + end + ",p:" + null + "]";
    }
}
