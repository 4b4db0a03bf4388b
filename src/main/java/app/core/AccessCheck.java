package app.core;

/** A piece of work run off the main thread whose result is handed on. */
public interface AccessCheck {
    Object perform();
}
