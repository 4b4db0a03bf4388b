/*
 * Wraps a Comparator2 and swaps the arguments of every compare, so ascending order becomes
 * descending. reverse2 returns the wrapped comparator, so reversing twice gives back the original
 * instead of a second wrapper.
 */
package app.core;

import java.io.Serializable;

/** Comparator that orders in the reverse of the wrapped comparator. */
public final class ReverseComparator extends Comparator2 implements Serializable {
    public final Comparator2 comparator;

    public ReverseComparator(Comparator2 comparator) {
        this.comparator = comparator;
    }

    @Override
    public Comparator2 reverse2() {
        return this.comparator;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Swapping the arguments instead of negating the result keeps the reversal correct even
        // when compare returns Integer.MIN_VALUE.
        return this.comparator.compare(o2, o1);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ReverseComparator)) {
            return false;
        }
        ReverseComparator reverseComparatorOfC = (ReverseComparator) other;
        // Two wrappers are equal when their wrapped comparators are equal.
        return this.comparator.equals(reverseComparatorOfC.comparator);
    }

    @Override
    public int hashCode() {
        // Negated so that a wrapper hashes differently from the comparator it wraps, while equal
        // wrappers still hash alike.
        return -this.comparator.hashCode();
    }

    public String toString() {
        return this.comparator + ".reverse()";
    }
}
