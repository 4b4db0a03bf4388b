package app.core;

/**
 * An event a Cast channel hands to its listener: a web page to open or a stop.
 */
public interface Signal2 {
}
