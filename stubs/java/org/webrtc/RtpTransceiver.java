// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

public class RtpTransceiver {
    private final String mid;
    private final RtpReceiver receiver;

    public RtpTransceiver(String mid, RtpReceiver receiver) {
        this.mid = mid;
        this.receiver = receiver;
    }

    public String getMid() {
        return mid;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
