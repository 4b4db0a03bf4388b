/*
 * Single-method callback taking a float sample array and a gain value.
 */
package app.core;

public interface GainProcessor {
    void apply(float[] samples, float gain);
}
