package app.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kotlin's range and map-building functions (kotlin.ranges, kotlin.collections) as static
 * methods. Maps are built from {@link ValuePair}s: first is the key, second the value.
 */
public class Ranges {

    protected Ranges() {
    }

    public static long coerceAtLeast(long value, long minimum) {
        return value < minimum ? minimum : value;
    }

    public static long coerceAtMost(long value, long maximum) {
        return value > maximum ? maximum : value;
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
        }
        return value < minimum ? minimum : value > maximum ? maximum : value;
    }

    public static long coerceIn(long value, long minimum, long maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
        }
        return value < minimum ? minimum : value > maximum ? maximum : value;
    }

    public static int clamp(int value, int minimum, int maximum) {
        return coerceIn(value, minimum, maximum);
    }

    public static long clamp(long value, long minimum, long maximum) {
        return coerceIn(value, minimum, maximum);
    }

    public static long clampLong(long value, long minimum, long maximum) {
        return coerceIn(value, minimum, maximum);
    }

    public static long minOf(long a, long b) {
        return Math.min(a, b);
    }

    /**
     * from (included) up to to (excluded).
     */
    public static IntRange range(int from, int to) {
        return to <= Integer.MIN_VALUE ? NumberRange.EMPTY : new IntRange(from, to - 1);
    }

    /**
     * from to to, both included.
     */
    public static IntBounds rangeTo(int from, int to) {
        return new IntBounds(from, to);
    }

    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * A HashMap capacity that holds expectedSize entries without growing.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * The pairs as a map keeping their order; a later pair replaces an earlier one's value.
     */
    public static LinkedHashMap linkedMapOf(ValuePair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    public static LinkedHashMap mapOf(ValuePair... pairs) {
        return linkedMapOf(pairs);
    }

    public static LinkedHashMap toMap(ValuePair[] pairs) {
        return linkedMapOf(pairs);
    }

    public static LinkedHashMap mapOfPairs(ValuePair[] pairs) {
        return linkedMapOf(pairs);
    }

    /**
     * A map of the one pair, that cannot change.
     */
    public static Map singletonMap(ValuePair pair) {
        return Collections.singletonMap(pair.first, pair.second);
    }

    public static Map singletonMapOf(ValuePair pair) {
        return singletonMap(pair);
    }

    public static Map of(ValuePair pair) {
        return singletonMap(pair);
    }

    /**
     * A copy of the map with the pair put in.
     */
    public static Map withEntry(Map map, ValuePair pair) {
        LinkedHashMap result = new LinkedHashMap(map);
        result.put(pair.first, pair.second);
        return result;
    }
}
