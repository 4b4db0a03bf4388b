/*
 * Collects stateless static helpers: string concatenation, flag combining and masking, null-check
 * failures that name the caller, logging shortcuts, paired map puts and checked charset encoding.
 * The only shared data is the constant SEQUENCE, which copyPrefix reads.
 */
package app.core;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public abstract class Support {
    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    /**
     * Returns {@code x - 1}; zero is rejected.
     */
    public static int decrementNonZero(int x) {
        // Throwing null raises a NullPointerException. Integer.MIN_VALUE wraps around to
        // Integer.MAX_VALUE.
        if (x == 0) throw null;
        return x - 1;
    }

    /**
     * Returns the first n elements of {@link #SEQUENCE}.
     */
    public static int[] copyPrefix(int n) {
        // copyPrefix(3) returns {1, 2, 3}. An n above 14 makes arraycopy throw
        // IndexOutOfBoundsException, and a negative n fails at array creation.
        int[] res = new int[n];
        System.arraycopy(SEQUENCE, 0, res, 0, n);
        return res;
    }

    public static int combineFlags(int propagated, int type, int l, int _default) {
        // Bit 128 is always set; for example, combineFlags(1, 2, 0, 0) returns 131.
        return propagated | type | 128 | l | _default;
    }

    public static int maskFlags180(int fractionParsed) {
        // Keeps only bits 7 and 8, so 0x1FF becomes 0x180.
        return fractionParsed & 0x180;
    }

    public static int maskFlag40(int fractionParsed) {
        return fractionParsed & 64;
    }

    public static boolean isSpecialType(int atomType, boolean nothing) {
        // Looks only at the low three bits: 12 gives 4 and is true, while 11 gives 3 and is true
        // only when the flag argument is set.
        int masked = atomType & 7;
        return masked == 4 || (nothing && masked == 3);
    }

    public static int hashScaled(String path, int offset, int multiplier) {
        // Both the addition and the multiplication wrap silently on int overflow.
        return (path.hashCode() + offset) * multiplier;
    }

    public static long linearCombine(long flags, long start, long code, long i) {
        return flags * start + code + i;
    }

    public static String concatFields(int first, int second, String prefix, String separator) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String concatPrefix(int variable, String path) {
        return new StringBuilder(path).append(variable).toString();
    }

    public static String concatSandwich(int variable, String path, String middle) {
        return new StringBuilder(path).append(variable).append(middle).toString();
    }

    public static String concatStrings(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String appendLongAndString(StringBuilder builder, long index, String s) {
        builder.append(index);
        builder.append(s);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder buildPrefixed(
            String prefix, int trackGroup, String separator, int trackIndex, String suffix) {
        return new StringBuilder(prefix).append(trackGroup).append(separator).append(trackIndex).append(suffix);
    }

    public static StringBuilder buildFiveParts(String preconditions, String stack, String segment, String p1, String p2) {
        return new StringBuilder(preconditions).append(stack).append(segment).append(p1).append(p2);
    }

    public static Map mapOf(String queueDurationUs, String bufferedDurationUs) {
        return MapHelpers.singletonMap(new ValuePair(queueDurationUs, bufferedDurationUs));
    }

    public static void requireNotZero(int flag) {
        if (flag == 0) {
            NullPointerException e2 = new NullPointerException();
            MediaUtil.trimStackTrace(e2, MediaUtil.class.getName());
            throw e2;
        }
    }

    /**
     * Throws an NPE naming the calling method and the given parameter when {@code flag} is zero.
     */
    public static void requireNonNullParam(int flag, String paramName) {
        // Works only when called from within a MediaUtil method, since the scan below needs a
        // MediaUtil frame on the current stack.
        if (flag == 0) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String name = MediaUtil.class.getName();
            int idx = 0;
            // Find the first frame of the checking class.
            while (!trace[idx].getClassName().equals(name)) {
                idx++;
            }
            // Skip past its frames to reach the caller.
            while (trace[idx].getClassName().equals(name)) {
                // Stops at the first frame after the MediaUtil frames, which is the method that
                // passed the null argument.
                idx++;
            }

            StackTraceElement caller = trace[idx];
            String className = caller.getClassName();
            String methodName = caller.getMethodName();
            // For caller Foo.bar and parameter "name", the message reads "Parameter specified as
            // non-null is null: method Foo.bar, parameter name".
            String message = buildFiveParts("Parameter specified as non-null is null: method ",
                            className, ".", methodName, ", parameter ").append(paramName)
                    .toString();
            NullPointerException npe = new NullPointerException(message);
            MediaUtil.trimStackTrace(npe, MediaUtil.class.getName());
            throw npe;
        }
    }

    public static void reportFailure(int value, String prefix, String target) {
        String message = new StringBuilder(prefix).append(value).toString();
        AppLogger.w(target, message);
    }

    public static void putPair(int firstValue, HashMap map, String key, int secondValue, String val) {
        // Both ints are boxed as Integer values. If key equals val, the second put replaces the
        // first.
        map.put(key, firstValue);
        map.put(val, secondValue);
    }

    public static void throwIfNotNull(Object value) {
        if (value != null) {
            // Any non-null value throws ClassCastException, and null returns normally.
            throw new ClassCastException();
        }
    }

    public static void reportConcat(String prefix, String suffix, String target) {
        String message = new StringBuilder(prefix).append(suffix).toString();
        AppLogger.w(target, message);
    }

    public static byte[] encodeChecked(Charset charset, String charsetName, String text, Charset encoding, String resultName) {
        MediaUtil.checkNotNullNamed(charset, charsetName);
        // The text is encoded with the encoding argument, not with the charset checked above.
        byte[] bytes = text.getBytes(encoding);
        MediaUtil.checkNotNullNamed(bytes, resultName);
        return bytes;
    }
}
