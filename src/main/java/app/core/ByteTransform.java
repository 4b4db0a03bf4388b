package app.core;

import java.util.Locale;

/** Formats one byte as two lower-case hex digits, for joining key bytes into text. */
public final class ByteTransform implements Transform {
    public final int kind;

    public ByteTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        return String.format(Locale.ROOT, "%02x", ((Byte) obj) & 0xff);
    }
}
