// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
