/*
 * Implements two of media3's AnalyticsListener callbacks, each turning a report into one log line
 * under the MediaPlayback tag; all other callbacks keep the interface defaults. It only logs and
 * changes no playback state.
 */
package shared;

import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

import app.core.AppLogger;

/** Logs what the player's analytics report about failed loads and dropped frames. */
public final class PlayerEventListener implements AnalyticsListener {

    @Override
    public final void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Only the exception's simple class name is logged, not its message.
        AppLogger.warn("MediaPlayback", "Load error " + error.getClass().getSimpleName() + " canceled=" + wasCanceled);
    }

    @Override
    public final void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        AppLogger.info("MediaPlayback", "Dropped video frames count=" + droppedFrames + " elapsedMs=" + elapsedMs);
    }
}
