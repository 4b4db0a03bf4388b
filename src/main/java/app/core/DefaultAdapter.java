/*
 * Concrete AbstractAdapter that adds no members and relies only on inherited behavior.
 */
package app.core;

public final class DefaultAdapter extends AbstractAdapter {
}
