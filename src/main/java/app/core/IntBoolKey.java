/*
 * Immutable int and boolean pair with value equality, so it can serve as a hash key.
 */
package app.core;

public final class IntBoolKey {
    public final boolean flag;
    public final int value;

    public IntBoolKey(int value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || IntBoolKey.class != obj.getClass()) {
            return false;
        }
        IntBoolKey intBoolKey = (IntBoolKey) obj;
        return this.value == intBoolKey.value && this.flag == intBoolKey.flag;
    }

    /**
     * Example: (2, true) hashes to 2 * 31 + 1 = 63.
     */
    @Override
    public final int hashCode() {
        return (this.value * 31) + (this.flag ? 1 : 0);
    }
}
