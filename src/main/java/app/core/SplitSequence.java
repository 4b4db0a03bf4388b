/*
 * Lazy iterable over parts of an input string. It holds the input, a start index, a limit and a
 * matching function. Each iterator() call creates a fresh SplitIterator that reads these fields.
 */
package app.core;

import java.util.Iterator;

public final class SplitSequence implements BaseIterable {
    public final String input;
    public final int startIndex;
    public final int limit;
    public final LambdaBase matcher;

    public SplitSequence(String input, int startIndex, int limit, Function2 matcher) {
        MediaUtil.checkParameterNotNull(input, "input");
        this.input = input;
        this.startIndex = startIndex;
        this.limit = limit;
        // A Function2 that is not a LambdaBase throws ClassCastException here.
        this.matcher = (LambdaBase) matcher;
    }

    @Override
    public Iterator iterator() {
        return new SplitIterator(this);
    }
}
