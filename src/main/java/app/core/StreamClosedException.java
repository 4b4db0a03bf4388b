/*
 * Unchecked IllegalStateException subtype that adds no fields or methods.
 */
package app.core;

public final class StreamClosedException extends IllegalStateException {}
