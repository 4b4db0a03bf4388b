/*
 * Abstract extension of MathUtils that declares no members of its own.
 */
package app.core;

public abstract class AbstractSink extends MathUtils {
}
