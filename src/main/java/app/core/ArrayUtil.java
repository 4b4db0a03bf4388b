package app.core;

/**
 * {@link ByteArrays} under the name some callers use.
 */
public final class ArrayUtil extends ByteArrays {

    private ArrayUtil() {
    }
}
