/*
 * A single Function1 whose behaviour is picked by the integer kind given at construction, so one
 * class serves as many small callbacks. Many kinds only null-check their argument and return
 * Boolean.TRUE or Unit, and many render one byte as text. The rest build a name and protocolInfo
 * pair from a regex match, copy a PlaybackStatus with a new state, read a MediaCodecInfo or
 * RTCStats, or turn a frame timestamp into an output time in nanoseconds. That last kind reads and
 * updates the shared MirrorPlayback.cadenceGate state, so successive calls depend on each other.
 */
package app.core;

import android.content.Intent;
import android.media.MediaCodecInfo;

import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.RTCStats;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ByteFormatLambda implements Function1 {
    /**
     * Selects the branch of invoke and never changes after construction. Values 0 to 28 have their
     * own cases, except that 0 to 28 is the only range named; anything else falls to the default
     * RTCStats map copy.
     */
    public final int kind;

    public ByteFormatLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1) {
        // Each case casts p1 to the type it expects, so passing the wrong type for a kind throws
        // ClassCastException before any check runs.
        switch (this.kind) {
            case 0: {
                // Accepts any non-null FairPlayKeys and returns TRUE, so as a predicate it never
                // rejects an element.
                MediaUtil.checkParameterNotNull((FairPlayKeys) p1, "it");
                return Boolean.TRUE;
            }
            case 1: {
                // Runs the given action synchronously and only then reports TRUE; an exception
                // thrown by the action reaches the caller and no value is returned.
                Function0 action = (Function0) p1;
                MediaUtil.checkParameterNotNull(action, "action");
                action.invoke();
                return Boolean.TRUE;
            }
            // Cases 2 to 6, 9 and 10 only check that the argument is non-null and return Unit, so
            // each acts as a do-nothing callback for its argument type.
            case 2: {
                FairPlayKeys it = (FairPlayKeys) p1;
                MediaUtil.checkParameterNotNull(it, "it");
                return Unit.INSTANCE;
            }
            case 3: {
                AnnounceParams it2 = (AnnounceParams) p1;
                MediaUtil.checkParameterNotNull(it2, "it");
                return Unit.INSTANCE;
            }
            case 4: {
                String it3 = (String) p1;
                MediaUtil.checkParameterNotNull(it3, "it");
                return Unit.INSTANCE;
            }
            case 5: {
                String it4 = (String) p1;
                MediaUtil.checkParameterNotNull(it4, "it");
                return Unit.INSTANCE;
            }
            case 6: {
                String it5 = (String) p1;
                MediaUtil.checkParameterNotNull(it5, "it");
                return Unit.INSTANCE;
            }
            case 7: {
                // Formats the signed Byte directly; for a negative Byte, Java's Formatter adds 2^8
                // before printing hex, so -1 prints as ff, the same text the masked cases give.
                byte byte3 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byte3)}, 1));
            }
            case 8: {
                byte byte2 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byte2)}, 1));
            }
            case 9: {
                Intent i = (Intent) p1;
                MediaUtil.checkParameterNotNull(i, "<this>");
                return Unit.INSTANCE;
            }
            case 10: {
                Intent i2 = (Intent) p1;
                MediaUtil.checkParameterNotNull(i2, "<this>");
                return Unit.INSTANCE;
            }
            case 11: {
                // Masking with 0xFF widens the byte to 0..255 before boxing it as an Integer, so
                // byte -100 becomes 156 and prints as 9c; the width of 2 pads small values, so 5
                // prints as 05.
                byte it6 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it6 & 0xFF)}, 1));
            }
            case 12: {
                byte it7 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it7 & 0xFF)}, 1));
            }
            case 13: {
                byte byte4 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byte4)}, 1));
            }
            case 14: {
                byte b2 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b2 & 0xFF)}, 1));
            }
            case 15: {
                byte b3 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b3 & 0xFF)}, 1));
            }
            case 16: {
                byte it8 = (Byte) p1;
                // Uppercase variant: %02X prints byte 0xab as AB, whereas every other hex case
                // prints lowercase.
                return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(it8 & 0xFF)}, 1));
            }
            case 17: {
                byte it9 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it9 & 0xFF)}, 1));
            }
            case 18: {
                // Expects group 1 of the match to hold attribute text and group 2 a name; the name
                // is trimmed and normalized, and protocolInfo is searched for only inside group 1.
                RegexMatch match = (RegexMatch) p1;
                MediaUtil.checkParameterNotNull(match, "match");

                String attributes = match.groups().get(1);
                RegexPattern normalize = ProtocolNames.INSTANCE;
                String name = ProtocolNames.normalize(StringUtil.trim(match.groups().get(2)).toString());
                // Matches protocolInfo = followed by a value in double or single quotes, with
                // optional spaces around the equals sign. The value is taken up to the first quote
                // of either kind.
                Pattern compile = Pattern.compile("\\bprotocolInfo\\s*=\\s*[\"']([^\"']+)[\"']", DeviceNames.toFlags(2));
                MediaUtil.checkNotNullNamed(compile, "compile(...)");
                Matcher matcher = compile.matcher(attributes);
                MediaUtil.checkNotNullNamed(matcher, "matcher(...)");
                // Searches from offset 0 of the attribute text; a null result means no
                // protocolInfo attribute was found.
                RegexMatch protocolMatch = MediaUtil.findMatch(matcher, 0, attributes);
                String rawProtocolInfo;
                String protocolInfo;
                if (protocolMatch != null && (rawProtocolInfo = protocolMatch.groups().get(1)) != null) {
                    protocolInfo = ProtocolNames.normalize(rawProtocolInfo);
                } else {
                    protocolInfo = null;
                }
                // A missing attribute, a missing group or a null from normalize all end up as an
                // empty string, so ProtocolInfoPair always gets a non-null second value.
                if (protocolInfo == null) {
                    protocolInfo = "";
                }
                return new ProtocolInfoPair(name, protocolInfo);
            }
            case 19: {
                byte it10 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it10 & 0xFF)}, 1));
            }
            case 20: {
                byte it11 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(it11 & 0xFF)}, 1));
            }
            case 21: {
                byte it12 = (Byte) p1;
                // Decimal rather than hex and with no padding: byte -1 becomes "255" and byte 7
                // becomes "7".
                return String.valueOf(it12 & 0xFF);
            }
            case 22: {
                // Returns the codec's encoder flag, autoboxed to Boolean.
                return ((MediaCodecInfo) p1).isEncoder();
            }
            case 23: {
                // Cases 23 and 24 run the same steps: each returns a new status with the state set
                // to STOPPED.
                PlaybackStatus it13 = (PlaybackStatus) p1;
                Set set = MediaPlaybackActivity.HDR_COLOR_TRANSFERS;
                MediaUtil.checkParameterNotNull(it13, "it");
                // Only the state changes; every other field is kept.
                return it13.copy(PlayerState.STOPPED, it13.trackUri, it13.metadata, it13.title, it13.artist, it13.position, it13.duration, it13.volume, it13.muted);
            }
            case 24: {
                PlaybackStatus it14 = (PlaybackStatus) p1;
                Set set2 = MediaPlaybackActivity.HDR_COLOR_TRANSFERS;
                MediaUtil.checkParameterNotNull(it14, "it");
                return it14.copy(PlayerState.STOPPED, it14.trackUri, it14.metadata, it14.title, it14.artist, it14.position, it14.duration, it14.volume, it14.muted);
            }
            case 25: {
                PlaybackStatus it15 = (PlaybackStatus) p1;
                Set set3 = MediaPlaybackActivity.HDR_COLOR_TRANSFERS;
                MediaUtil.checkParameterNotNull(it15, "it");
                // As the STOPPED cases, but the state becomes TRANSITIONING.
                return it15.copy(PlayerState.TRANSITIONING, it15.trackUri, it15.metadata, it15.title, it15.artist, it15.position, it15.duration, it15.volume, it15.muted);
            }
            case 26: {
                // Turns a frame timestamp in microseconds into a target output time in
                // System.nanoTime units. In low-latency mode the result comes from the cadence
                // gate; otherwise it comes from a synced time bounded near the arrival time.
                long frameTimeUs = ((Long) p1).longValue();
                long arrivalNanos = System.nanoTime();
                Long raw;
                if (MirrorPlayback.lowLatency) {
                    CadenceGate s = MirrorPlayback.cadenceGate;
                    Long lastIn = (Long) s.lastInputTs;
                    Long lastOut = (Long) s.lastOutputTs;
                    // The first frame, when neither timestamp is stored yet, resets the gate: both
                    // stored values restart from this frame, and the frame is timed at its
                    // arrival.
                    if (lastIn == null || lastOut == null) {
                        s.lastInputTs = (Long) p1;
                        s.lastOutputTs = arrivalNanos;
                        raw = arrivalNanos;
                    } else {
                        // dUs is the spacing between this frame's timestamp and the previous one,
                        // in microseconds. A repeated or backwards timestamp gives a value below
                        // 4000, so it resets the gate the same way a long gap does.
                        long dUs = frameTimeUs - lastIn.longValue();
                        // Only steady frame intervals (4 ms up to 100 ms) keep the output cadence
                        if (dUs < 4000L || dUs >= 100001L) {
                            s.lastInputTs = (Long) p1;
                            s.lastOutputTs = arrivalNanos;
                            raw = arrivalNanos;
                        } else {
                            // Spaces the output by the same interval as the input. For example, a
                            // last output of 1,000,000,000 ns and a dUs of 16,667 give
                            // 1,016,667,000 ns, unless the frame arrived later than that, in which
                            // case its arrival time wins.
                            long cadenceOut = Math.max(arrivalNanos, lastOut.longValue() + dUs * 1000L);
                            // Ranges.minOf is given the scheduled time and the arrival time plus
                            // 20 ms (20,000,000 ns) as its upper bound.
                            cadenceOut = Ranges.minOf(cadenceOut, arrivalNanos + 20000000L);
                            s.lastInputTs = (Long) p1;
                            // The gate stores the scheduled time, not the arrival time, so the
                            // next frame's spacing is measured from when this frame was scheduled.
                            s.lastOutputTs = cadenceOut;
                            raw = cadenceOut;
                        }
                    }
                } else {
                    // A null synced time means none is available, and the frame keeps its arrival
                    // time.
                    Long synced = CastNetUtils.INSTANCE.computeSyncedTime(frameTimeUs, arrivalNanos);
                    boolean z = true;
                    if (MirrorPlayback.lowLatency) {
                        z = false;
                    }
                    // maxAhead is 80 ms (80,000,000 ns) when lowLatency reads false here and 40 ms
                    // when it reads true.
                    long maxAhead = z ? 80000000L : 40000000L;
                    raw = arrivalNanos;
                    if (synced != null) {
                        // The synced time is passed to Ranges.clamp with the arrival time and the
                        // arrival time plus maxAhead as its bounds.
                        raw = Ranges.clamp(synced.longValue(), arrivalNanos, arrivalNanos + maxAhead);
                    }
                }
                return raw;
            }
            case 27: {
                byte it16 = (Byte) p1;
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it16)}, 1));
            }
            case 28: {
                RTCStats it17 = (RTCStats) p1;
                // TRUE only for stats entries whose type is exactly inbound-rtp.
                return Boolean.valueOf(MediaUtil.objectsEqual(it17.getType(), "inbound-rtp"));
            }
            default: {
                // Default case: copies the stats members into a new LinkedHashMap in the order the
                // members map iterates them. The initial capacity comes from Ranges.mapCapacity of
                // the member count.
                Map<String, Object> members = ((RTCStats) p1).getMembers();
                MediaUtil.checkNotNullNamed(members, "getMembers(...)");
                Map destination = new LinkedHashMap(Ranges.mapCapacity(members.size()));
                for (Map.Entry entry : members.entrySet()) {
                    destination.put((String) entry.getKey(), entry.getValue());
                }
                return destination;
            }
        }
    }

}
