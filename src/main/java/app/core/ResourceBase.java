/*
 * Abstract subclass of BaseComponent that adds no members of its own.
 */
package app.core;

public abstract class ResourceBase extends BaseComponent {
}
