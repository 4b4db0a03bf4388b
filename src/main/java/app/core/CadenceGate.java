package app.core;

/**
 * Keeps an even output cadence in low-latency mode: the last input frame time (microseconds)
 * and the render time given to it (System.nanoTime nanoseconds), null until the first frame.
 */
public final class CadenceGate {
    public Long lastInputTs;
    public Long lastOutputTs;

    /** The arguments mark both times as defaulted (unset). */
    public CadenceGate(int defaults, boolean marker) {
    }
}
