package app.core;

/**
 * The ints from first to last, both included.
 */
public class IntRange extends IntProgression {

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }
}
