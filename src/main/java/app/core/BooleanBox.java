package app.core;

/**
 * A mutable boolean that a task sets and its creator reads afterwards.
 */
public class BooleanBox {
    public boolean value;
}
