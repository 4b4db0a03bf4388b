/*
 * Holds name/value pairs in one flat array, with each name at an even index and its value right
 * after it. The index getters, size, the iterator and toString all read the array through that
 * layout. findValue searches names without regard to case, and toBuilder copies the flat array
 * into a new builder's items.
 */
package app.core;

import java.util.Arrays;
import java.util.Iterator;

public final class NamedValues implements Iterable {

    /**
     * Kept exactly as passed in; entries beyond the last full pair are never reached by size-based
     * access.
     */
    public final String[] pairs;

    public NamedValues(String[] pairs) {
        this.pairs = pairs;
    }

    /**
     * Walks the names from the last pair back toward the first in steps of 2 and stops once last
     * equals lastIndex, so when a name repeats, the later value wins. With six entries the walk
     * starts at index 4, and a missing name gives null.
     */
    public final String findValue(String name) {
        MediaUtil.checkParameterNotNull(name, "name");
        String[] pairs = this.pairs;
        int last = pairs.length - 2;
        int lastIndex = Ac3Util.getProgressionLastElement(last, 0, -2);
        if (lastIndex <= last) {
            while (true) {
                if (name.equalsIgnoreCase(pairs[last])) {
                    return pairs[last + 1];
                }
                if (last == lastIndex) break;
                last -= 2;
            }
        }
        return null;
    }

    public final String getName(int index) {
        // Pair i has its name at index 2i, so pair 1 reads index 2.
        return pairs[(index * 2)];
    }

    public final HeadersBuilder toBuilder() {
        final HeadersBuilder builder = new HeadersBuilder(0);
        builder.items.addAll(ByteArrays.asList(this.pairs));
        return builder;
    }

    public final String getValue(int index) {
        return pairs[(index * 2) + 1];
    }

    @Override
    public final boolean equals(Object other) {
        boolean result;
        // Compares the raw arrays element by element, so order and case matter, which matches
        // hashCode.
        if (other instanceof NamedValues) {
            String[] pairs = ((NamedValues) other).pairs;
            if (Arrays.equals(this.pairs, pairs)) {
                result = true;
                return result;
            }
        }

        result = false;
        return result;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(pairs);
    }


    @Override
    public final Iterator iterator() {
        int size = size();
        // Each pair becomes its own AudioSink, so the iterator walks a copy built for this call.
        AudioSink[] headers = new AudioSink[size];
        for (int i = 0; i < size; i++) {
            String name = getName(i);
            String value = getValue(i);
            headers[i] = new AudioSink(name, value);
        }
        return new WrappedIterator(headers);
    }

        public final int size() {
            // Integer division: an array of 5 entries counts as 2 pairs.
            return pairs.length / 2;
        }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        int count = this.size();

        for (int i = 0; i < count; ++i) {
            String name = this.getName(i);
            String value = this.getValue(i);
            // Prints a mask in place of the value when TimeZones.isSensitive flags the name.
            builder.append(name).append(": ").append(TimeZones.isSensitive(name) ? "██" : value).append("\n");
        }

        String result = builder.toString();
        MediaUtil.checkNotNullNamed(result, "StringBuilder().apply(builderAction).toString()");
        return result;
    }
}
