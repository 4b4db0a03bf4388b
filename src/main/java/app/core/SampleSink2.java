/*
 * Callback given a sample's two time values together with its two format descriptions.
 */
package app.core;

import android.media.MediaFormat;

public interface SampleSink2 {
    void onSampleAvailable(
        long durationUs,
        long sampleTime,
        Format2 element1,
        MediaFormat element2
    );
}
