package app.core;

/**
 * The characters from start to end.
 */
public class CharProgression {
    public final char start;
    public final char end;

    public CharProgression(char start, char end) {
        this.start = start;
        this.end = end;
    }
}
