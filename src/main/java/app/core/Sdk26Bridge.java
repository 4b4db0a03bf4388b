/*
 * Sets low-latency mode on an AudioTrack builder; call it only on API 26 or later.
 */
package app.core;

import android.media.AudioTrack;

/** AudioTrack.Builder calls that exist from API 26. */
public final class Sdk26Bridge {
    private Sdk26Bridge() {
    }

    public static void configurePerformanceMode(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
}
