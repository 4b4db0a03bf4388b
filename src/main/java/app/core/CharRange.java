/*
 * Inclusive range of chars over CharProgression's start and end. It is empty when start is greater
 * than end. All empty ranges compare equal and hash to -1.
 */
package app.core;

public final class CharRange extends CharProgression {
    static {
        new CharRange((char) 1, (char) 0);
    }

    public final boolean contains(char c) {
        return MediaUtil.compareInts(this.start, c) <= 0 && MediaUtil.compareInts(c, this.end) <= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CharRange)) {
            return false;
        }
        char c = this.start;
        char c2 = this.end;
        // Two empty ranges are equal whatever their bounds, so 'b'..'a' equals 'z'..'y'.
        if (MediaUtil.compareInts(c, c2) > 0) {
            CharRange charRange = (CharRange) obj;
            if (MediaUtil.compareInts(charRange.start, charRange.end) > 0) {
                return true;
            }
        }
        CharRange charRange2 = (CharRange) obj;
        return c == charRange2.start && c2 == charRange2.end;
    }

    @Override
    public final int hashCode() {
        char c = this.start;
        char c2 = this.end;
        if (MediaUtil.compareInts(c, c2) > 0) {
            return -1;
        }
        // For 'a'..'c' this gives 97 * 31 + 99 = 3106.
        return (c * 31) + c2;
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.end;
    }

    public CharRange(char from, char to) {
        super(from, to);
    }
}
