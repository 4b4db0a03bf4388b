package app.core;

/**
 * An iterator over ints that hands them out unboxed through nextInt.
 */
public abstract class IntIterator extends kotlin.collections.IntIterator {
}
