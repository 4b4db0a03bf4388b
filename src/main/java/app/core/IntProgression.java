package app.core;

/**
 * The ints from first to last in steps of step. last is the last element actually reached, e.g.
 * 0, 10 step 3 ends at 9.
 */
public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.last = lastElement(start, endInclusive, step);
        this.step = step;
    }

    private static int lastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step);
        }
        return start <= end ? end : end + Math.floorMod(Math.floorMod(start, -step) - Math.floorMod(end, -step), -step);
    }

    @Override
    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
