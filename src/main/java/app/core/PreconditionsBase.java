/*
 * An abstract subclass of Preconditions that declares no members of its own.
 */
package app.core;

public abstract class PreconditionsBase extends Preconditions {
}
