package app.core;

/**
 * A JSON number, held as a double.
 */
public final class JsonNumber extends JsonValue {
    public final double value;

    public JsonNumber(double value) {
        this.value = value;
    }

    public JsonNumber(int value) {
        this((double) value);
    }
}
