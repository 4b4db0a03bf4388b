package app.core;

/**
 * {@link Support}'s helpers under the name some callers use, with the further names they call.
 */
public class Outlines extends Support {

    protected Outlines() {
    }

    /**
     * One step of a data-class hash: (hash + text's hash) * multiplier.
     */
    public static int combineHash(String text, int hash, int multiplier) {
        return (hash + text.hashCode()) * multiplier;
    }

    public static String appendAndBuild(StringBuilder builder, String value, String suffix) {
        return appendTwo(builder, value, suffix);
    }
}
