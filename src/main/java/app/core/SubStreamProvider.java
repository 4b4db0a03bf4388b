/*
 * Extends BaseIterable with one method that returns a child BaseIterable for an int index.
 */
package app.core;

public interface SubStreamProvider extends BaseIterable {
    BaseIterable childAt(int i);
}
