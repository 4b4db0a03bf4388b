/*
 * Static methods, one per PeerConnection.Observer callback. Each takes the observer followed by
 * that callback's arguments. Every body is empty, so a call returns without using the observer or
 * its arguments.
 */
package app.core;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * The class is abstract and has only static members, so it is used without creating an instance.
 */
public abstract class PeerObserverDispatch {
    public static void dispatchTrackAdded(PeerConnection.Observer observer, RtpReceiver receiver, MediaStream[] streams) {
    }

    public static void dispatchConnectionState(PeerConnection.Observer observer, PeerConnection.PeerConnectionState newState) {
    }

    public static void dispatchIceCandidateError(PeerConnection.Observer observer, IceCandidateErrorEvent event) {
    }

    public static void dispatchTrackRemoved(PeerConnection.Observer observer, RtpReceiver receiver) {
    }

    public static void dispatchCandidatePairChange(PeerConnection.Observer observer, CandidatePairChangeEvent event) {
    }

    public static void dispatchIceConnectionState(PeerConnection.Observer observer, PeerConnection.IceConnectionState newState) {
    }

    public static void dispatchTransceiverAdded(PeerConnection.Observer observer, RtpTransceiver rtpTransceiver) {
    }
}
