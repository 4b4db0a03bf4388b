/*
 * A WebRTC PeerConnection.Observer that feeds peer events into its ReceiverSession. The
 * ralsatro-performance data channel replaces the session's channel and restarts the poll task.
 * Incoming audio and video tracks are attached. Connection and ICE state changes mark the peer
 * connected, queue a FailureTask, or start a timeout. Each local ICE candidate is rewritten when
 * it is a host candidate and sent as a JSON signal over the session's WebSocket. Callbacks not
 * listed here only check their argument or do nothing.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.WebSocket;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

public final class PeerConnectionObserver implements PeerConnection.Observer {

   public final ReceiverSession session;

   @Override
   public final void onDataChannel(DataChannel dataChannel) {
      Utilities.checkParameterNotNull(dataChannel, "channel");
      StringBuilder sb = new StringBuilder("native data-channel=");
      String label = dataChannel.label();
      Utilities.checkNotNullNamed(label, "label(...)");
      // The label is truncated to 32 characters for the log line.
      sb.append(StringsKt.truncate(32, label));
      ReceiverSession receiverSession = this.session;
      receiverSession.logNative("info", sb.toString());
      // Only a channel with this label is wired into the session. Other channels are only logged.
      if (Utilities.objectsEqual(dataChannel.label(), "ralsatro-performance")) {
         DataChannel dataChannel2 = receiverSession.dataChannel;
         // A different earlier channel is torn down. Each step has its own try so that a failure
         // in one still lets the others run.
         if (dataChannel2 != null && dataChannel2 != dataChannel) {
            try {
               dataChannel2.unregisterObserver();
            } catch (Throwable unused) {
            }
            try {
               dataChannel2.close();
            } catch (Throwable unused2) {
            }
            try {
               dataChannel2.dispose();
            } catch (Throwable unused3) {
            }
         }
         receiverSession.dataChannel = dataChannel;
         dataChannel.registerObserver(new DataChannelObserver(receiverSession, dataChannel));
         // Removing first and then posting leaves one freshly queued run of the poll task in place
         // of any pending ones.
         receiverSession.handler.removeCallbacks(receiverSession.pollTask);
         // The poll only restarts while the session is open and has a peer connection.
         if (!receiverSession.closed.get() && receiverSession.peerConnection != null) {
            receiverSession.handler.post(receiverSession.pollTask);
         }
      }
   }

   @Override
   public final void onAddStream(MediaStream mediaStream) {
      Utilities.checkParameterNotNull(mediaStream, "stream");
      List list = mediaStream.videoTracks;
      Utilities.checkNotNullNamed(list, "videoTracks");
      // Only the first video track and the first audio track of the stream are used.
      VideoTrack videoTrack = (VideoTrack) Grouper.firstOrNull(list);
      ReceiverSession receiverSession = this.session;
      if (videoTrack != null) {
         receiverSession.attachVideoTrack(videoTrack);
      }
      List list2 = mediaStream.audioTracks;
      Utilities.checkNotNullNamed(list2, "audioTracks");
      AudioTrack audioTrack = (AudioTrack) Grouper.firstOrNull(list2);
      // The identity check stops the same track from being re-enabled and logged again. A new
      // track is enabled at full volume, 1.0.
      if (audioTrack != null && receiverSession.audioTrack != audioTrack) {
         receiverSession.audioTrack = audioTrack;
         audioTrack.setEnabled(true);
         audioTrack.setVolume(1.0d);
         receiverSession.logNative("info", "native audio-track=attached");
      }
   }

   @Override
   public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
      Utilities.checkParameterNotNull(rtpReceiver, "receiver");
      Utilities.checkParameterNotNull(mediaStreamArr, "mediaStreams");
      // onAddTrack and onTrack apply the same attach logic, so a track is picked up whichever
      // callback delivers it.
      MediaStreamTrack track = rtpReceiver.track();
      ReceiverSession receiverSession = this.session;
      if (track instanceof VideoTrack) {
         receiverSession.attachVideoTrack((VideoTrack) track);
      } else if (track instanceof AudioTrack) {
         AudioTrack audioTrack = (AudioTrack) track;
         if (receiverSession.audioTrack != audioTrack) {
            receiverSession.audioTrack = audioTrack;
            audioTrack.setEnabled(true);
            audioTrack.setVolume(1.0d);
            receiverSession.logNative("info", "native audio-track=attached");
         }
      }
   }

   @Override
   public final void onRemoveStream(MediaStream mediaStream) {
      Utilities.checkParameterNotNull(mediaStream, "stream");
   }

   @Override
   public final void onRenegotiationNeeded() {
   }

   @Override
   public final void onRemoveTrack(RtpReceiver rtpReceiver) {
   }

   @Override
   public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
      Utilities.checkParameterNotNull(iceCandidateArr, "candidates");
   }

   @Override
   public final void onIceConnectionReceivingChange(boolean z) {
   }

   @Override
   public final void onIceCandidateError(IceCandidateErrorEvent iceCandidateErrorEvent) {
   }

   @Override
   public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent candidatePairChangeEvent) {
   }

   @Override
   public final void onTrack(RtpTransceiver rtpTransceiver) {
      Utilities.checkParameterNotNull(rtpTransceiver, "transceiver");
      MediaStreamTrack track = rtpTransceiver.getReceiver().track();
      ReceiverSession receiverSession = this.session;
      if (track instanceof VideoTrack) {
         receiverSession.attachVideoTrack((VideoTrack) track);
      } else if (track instanceof AudioTrack) {
         AudioTrack audioTrack = (AudioTrack) track;
         if (receiverSession.audioTrack != audioTrack) {
            receiverSession.audioTrack = audioTrack;
            audioTrack.setEnabled(true);
            audioTrack.setVolume(1.0d);
            receiverSession.logNative("info", "native audio-track=attached");
         }
      }
   }

   @Override
   public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
      Utilities.checkParameterNotNull(signalingState, "state");
   }

   @Override
   public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
      Utilities.checkParameterNotNull(peerConnectionState, "state");
      int ordinal = peerConnectionState.ordinal();
      ReceiverSession receiverSession = this.session;
      // Ordinals follow PeerConnectionState's declaration order: 2 is CONNECTED and 4 is FAILED.
      // Other states are ignored.
      switch (ordinal) {
         case 2:
            ReceiverSession.onPeerConnected(receiverSession, "pc-connected");
            return;
         case 4:
            receiverSession.runOnExecutor(new FailureTask(receiverSession, 3));
            return;
         default:
            return;
      }
   }

   @Override
   public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
      Utilities.checkParameterNotNull(iceGatheringState, "state");
   }

   @Override
   public final void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      Utilities.checkParameterNotNull(iceConnectionState, "state");
   }

   @Override
   public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      Utilities.checkParameterNotNull(iceConnectionState, "state");
      int ordinal = iceConnectionState.ordinal();
      ReceiverSession receiverSession = this.session;
      // Ordinals follow IceConnectionState's order: 2 and 3 are CONNECTED and COMPLETED, 4 is
      // FAILED, and 5 is DISCONNECTED. For example, COMPLETED reports "ice-completed".
      switch (ordinal) {
         case 2:
         case 3:
            String name = iceConnectionState.name();
            Locale locale = Locale.ROOT;
            String lowerCase = name.toLowerCase(locale);
            Utilities.checkNotNullNamed(lowerCase, "toLowerCase(...)");
            ReceiverSession.onPeerConnected(receiverSession, "ice-".concat(lowerCase));
            return;
         case 4:
            receiverSession.runOnExecutor(new FailureTask(receiverSession, 2));
            return;
         case 5:
            // Removing before posting restarts the 8000 ms countdown, so repeated disconnects
            // never stack timers.
            receiverSession.handler.removeCallbacks(receiverSession.timeoutTask);
            receiverSession.handler.postDelayed(receiverSession.timeoutTask, 8000);
            return;
         default:
            return;
      }
   }

   @Override
   public final void onIceCandidate(IceCandidate iceCandidate) {
      Utilities.checkParameterNotNull(iceCandidate, "candidate");
      RegexPattern regexPattern = NetworkUtils.whitespacePattern;
      String str = iceCandidate.sdpMid;
      int i = iceCandidate.sdpMLineIndex;
      String str2 = iceCandidate.sdp;
      Utilities.checkNotNullNamed(str2, "sdp");
      Candidate2 candidate2 = new Candidate2(i, str, str2, null);
      ReceiverSession receiverSession = this.session;
      String str3 = receiverSession.remoteIp;
      LanIceHelper lanIceHelper = receiverSession.mdnsCache;
      // The local port of the session's helper socket, or null when the session has no helper.
      Integer valueOf = lanIceHelper == null ? null : Integer.valueOf(lanIceHelper.socket.getLocalPort());
      String obj = StringsKt.strip(str2).toString();
      // The trimmed candidate line is split on whitespace. Index 4 is the connection address, and
      // typ and its value sit at 6 and 7. Name/value extension pairs start at index 8.
      ArrayList arrayList = Grouper.toMutableList(NetworkUtils.whitespacePattern.split(obj));
      // Host candidates: replace an mDNS name with the remote IP and attach the local STUN port.
      if (NetworkUtils.hasHostCandidateType(arrayList)) {
         // The mDNS name is swapped for the remote IP only when that IP is a private IPv4 address.
         if (NetworkUtils.isLocalMdnsName((String) arrayList.get(4)) && NetworkUtils.isPrivateIpv4(str3)) {
            arrayList.set(4, str3 == null ? "" : str3);
         }
         if (!NetworkUtils.isPrivateIpv4((String) arrayList.get(4))) {
            // A non-private address gets no stun field; the tokens are only joined back with
            // single spaces.
            candidate2 = Candidate2.withCandidateLine(candidate2, Grouper.joinToString(arrayList, " ", null, null, null, 62));
         } else {
            // Scans backwards from the second-to-last field down to 8, so removing a name/value
            // pair never shifts fields not yet visited. Old x-ralsatro-stun pairs go before one is
            // added.
            for (int size = arrayList.size() - 2; 8 <= size; size--) {
               if (StringChecks.startsWith((String) arrayList.get(size), "x-ralsatro-stun")) {
                  arrayList.remove(size + 1);
                  arrayList.remove(size);
               }
            }
            if (valueOf != null) {
               // Only ports from 1 to 65535 are appended. For example, a port of 0 adds no
               // x-ralsatro-stun pair.
               IntProgression intRange = new IntRange(1, 65535, 1);
               int intValue3 = valueOf;
               if (1 <= intValue3 && intValue3 <= intRange.last) {
                  arrayList.add("x-ralsatro-stun");
                  arrayList.add(valueOf.toString());
               }
            }
            candidate2 = Candidate2.withCandidateLine(candidate2, Grouper.joinToString(arrayList, " ", null, null, null, 62));
         }
      }
      WebSocket signalSender = receiverSession.webSocket;
      // With no WebSocket, the candidate is dropped and nothing is queued for later.
      if (signalSender != null) {
         // Every outgoing candidate is tagged with the session's current generation.
         int generation = receiverSession.generation;
         double sdpMLineIndex = candidate2.sdpMLineIndex;
         // sdpMLineIndex goes out as a JSON number built from a double.
         LinkedHashMap candidateFields = Ranges.mapOf(new Header("candidate", new JsonString(candidate2.sdp)), new Header("sdpMLineIndex", new JsonNumber(sdpMLineIndex)));
         String sdpMid = candidate2.sdpMid;
         if (sdpMid != null) {
            candidateFields.put("sdpMid", new JsonString(sdpMid));
         }
         String usernameFragment = candidate2.usernameFragment;
         if (usernameFragment != null) {
            candidateFields.put("usernameFragment", new JsonString(usernameFragment));
         }
         // The message shape is
         // {"type":"signal","payload":{"type":"candidate","candidate":{candidate, sdpMLineIndex,
         // optional sdpMid, optional usernameFragment},"generation":n}}. The optional fields are
         // left out when null.
         LinkedHashMap payload = Ranges.mapOf(new Header("type", new JsonString("candidate")), new Header("candidate", new JsonObject(candidateFields)), new Header("generation", new JsonNumber(generation)));
         LinkedHashMap message = Ranges.mapOf(new Header("type", new JsonString("signal")), new Header("payload", new JsonObject(payload)));
         StringBuilder builder = new StringBuilder();
         MediaHelper.writeJsonValue(builder, new JsonObject(message));
         signalSender.send(builder.toString());
      }
   }

   public PeerConnectionObserver(ReceiverSession receiverSession) {
      this.session = receiverSession;
   }

}
