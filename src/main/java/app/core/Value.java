package app.core;

/** A value of the binary property-list model. */
public abstract class Value {
}
