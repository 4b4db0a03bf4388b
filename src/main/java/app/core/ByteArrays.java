package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Kotlin's byte array functions (kotlin.collections) as static methods.
 */
public class ByteArrays extends Lists {

    protected ByteArrays() {
    }

    /**
     * Bytes fromIndex (included) to toIndex (excluded) as a new array; a range outside the array
     * throws.
     */
    public static byte[] copyOfRange(byte[] bytes, int fromIndex, int toIndex) {
        if (toIndex > bytes.length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + bytes.length + ").");
        }
        return Arrays.copyOfRange(bytes, fromIndex, toIndex);
    }

    public static byte[] copyRange(byte[] bytes, int fromIndex, int toIndex) {
        return copyOfRange(bytes, fromIndex, toIndex);
    }

    /**
     * source followed by other, as a new array.
     */
    public static byte[] concat(byte[] source, byte[] other) {
        byte[] result = Arrays.copyOf(source, source.length + other.length);
        System.arraycopy(other, 0, result, source.length, other.length);
        return result;
    }

    /**
     * Copies source bytes startIndex to endIndex into destination at destinationOffset.
     */
    public static byte[] copyInto(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    /**
     * Copies source into destination at destinationOffset; the mask bits 4 and 8 leave startIndex
     * and endIndex at their defaults, the whole source.
     */
    public static byte[] copyInto(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex, int defaults) {
        if ((defaults & 4) != 0) {
            startIndex = 0;
        }
        if ((defaults & 8) != 0) {
            endIndex = source.length;
        }
        return copyInto(destinationOffset, startIndex, endIndex, source, destination);
    }

    public static byte[] copyIntoDefault(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex, int defaults) {
        return copyInto(source, destination, destinationOffset, startIndex, endIndex, defaults);
    }

    /**
     * The bytes as Byte elements of a new list.
     */
    public static List boxBytes(byte[] bytes) {
        ArrayList list = new ArrayList(bytes.length);
        for (byte b : bytes) {
            list.add(Byte.valueOf(b));
        }
        return list;
    }

    /**
     * The first n bytes as Byte elements of a new list.
     */
    public static List takeFirst(int n, byte[] bytes) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return boxBytes(Arrays.copyOf(bytes, Math.min(n, bytes.length)));
    }

    /**
     * Each byte through transform, with separator between them.
     */
    public static String joinToString(byte[] bytes, CharSequence separator, Function1 transform) {
        return joinToString(boxBytes(bytes), separator, null, null, transform, 0);
    }

    public static String join(byte[] bytes, CharSequence separator, Function1 transform) {
        return joinToString(bytes, separator, transform);
    }
}
