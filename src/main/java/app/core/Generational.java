package app.core;

/**
 * A relayed signal (offer, candidate, control) with the session generation it belongs to, or null
 * when the sender sent none.
 */
public interface Generational {
    Integer getGeneration();
}
