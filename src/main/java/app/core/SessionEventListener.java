/*
 * Callbacks for the stages of a request on a media period: start, data, progress, send, end and
 * error. Every callback receives the window index, the period id and a Connection. onError also
 * receives the IOException and a cancelled flag.
 */
package app.core;

import java.io.IOException;

public interface SessionEventListener {

    void onStart(int windowIndex, MediaPeriodId mediaPeriodId, Connection result);

    void onData(int windowIndex, MediaPeriodId mediaPeriodId, Sequence sequence, Connection result);

    void onProgress(int windowIndex, MediaPeriodId mediaPeriodId, Sequence sequence, Connection result, int requestsAwaitingAll);

    void onEnd(int windowIndex, MediaPeriodId mediaPeriodId, Connection result);

    void onSend(int windowIndex, MediaPeriodId mediaPeriodId, Sequence sequence, Connection result);

    void onError(int windowIndex, MediaPeriodId mediaPeriodId, Sequence sequence, Connection result, IOException e, boolean cancelled);
}
