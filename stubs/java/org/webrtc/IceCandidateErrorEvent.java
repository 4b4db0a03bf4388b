// Stand-in for the WebRTC library (its natives do not load on a JVM): only the members the app calls, doing the plain job.
package org.webrtc;

public final class IceCandidateErrorEvent {
    public final String address;
    public final int port;
    public final String url;
    public final int errorCode;
    public final String errorText;

    public IceCandidateErrorEvent(String address, int port, String url, int errorCode, String errorText) {
        this.address = address;
        this.port = port;
        this.url = url;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
