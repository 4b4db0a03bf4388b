/*
 * Runs one of five jobs for a streamed session, chosen by kind. Kind 0 reassembles JPEG frames
 * from UDP chunks, kind 1 plays PCM audio from UDP packets through an AudioTrack, kind 2 closes
 * the stream activity for a matching session, kind 3 shows a frame bitmap, and the default branch
 * accepts control connections. first and second carry the job's owner and its socket, activity or
 * value, cast per kind. The two UDP loops treat a receive timeout as a cue to recheck their
 * owner's running flag, so either a false flag or a socket failure ends them.
 */
package app.core;

import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ImageView;

import com.ralsatro.receiver.ui.WindowsStreamActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamWorker implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public StreamWorker(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        Object first = this.first;
        Object second = this.second;
        switch (this.kind) {
            case 0: {
                WindowsStreamReceiver receiver = (WindowsStreamReceiver) first;
                DatagramSocket socket = (DatagramSocket) second;
                receiver.getClass();
                // One 1528-byte buffer is reused for every receive, so a longer datagram is cut to
                // that size.
                byte[] buffer = new byte[1528];
                // Partial frames are keyed by frame id in the order their first chunk arrived, and
                // the eviction below relies on that order.
                LinkedHashMap assemblies = new LinkedHashMap<>();
                long frames = 0;
                while (true) {
                    AtomicBoolean running = receiver.running;
                    if (!running.get()) {
                        return;
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, 1528);
                    try {
                        // A receive timeout goes back to the running check; any other failure ends
                        // the loop and is logged only while still running, so closing the socket
                        // during shutdown stays quiet.
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (Throwable e) {
                        if (running.get()) {
                            AppLogger.error("WindowsJpeg", "Windows JPEG receive failed", e);
                        }
                        return;
                    }
                    byte[] data = packet.getData();
                    // unwrap returns null for datagrams it rejects, and those are skipped.
                    byte[] payload = receiver.authenticator.unwrap(packet.getLength(), data);
                    if (payload == null) {
                        continue;
                    }
                    int length = payload.length;
                    byte[] frame = null;
                    // "MHJ1" header, then a 32-bit frame id, a 16-bit chunk index and a 16-bit chunk count
                    if (length > 12 && payload[0] == 77 && payload[1] == 72 && payload[2] == 74 && payload[3] == 49) {
                        int frameId = (payload[4] & 0xff) << 24 | (payload[5] & 0xff) << 16 | (payload[6] & 0xff) << 8
                                | payload[7] & 0xff;
                        int index = (payload[8] & 0xff) << 8 | payload[9] & 0xff;
                        int count = (payload[10] & 0xff) << 8 | payload[11] & 0xff;
                        // Counts from 1 to 8192 are accepted and the index must fall inside the
                        // count, so chunk 5 of a 5-chunk frame is dropped.
                        if (1 <= count && count < 8193 && index >= 0 && index < count) {
                            Integer key = frameId;
                            Object existing = assemblies.get(key);
                            if (existing == null) {
                                FrameAssembly created = new FrameAssembly(count);
                                assemblies.put(key, created);
                                existing = created;
                            }
                            FrameAssembly assembly = (FrameAssembly) existing;
                            int total = assembly.totalChunks;
                            // A chunk whose count differs from the count this frame id was first
                            // seen with is ignored, and so is a repeat of a chunk already stored,
                            // so received counts distinct chunks only.
                            if (total == count) {
                                byte[] chunk = ByteArrays.copyRange(payload, 12, length);
                                byte[][] chunks = assembly.chunks;
                                if (chunks[index] == null) {
                                    chunks[index] = chunk;
                                    assembly.received++;
                                }
                                // Keep at most four frames in flight.
                                while (assemblies.size() > 4) {
                                    Set keys = assemblies.keySet();
                                    // The map can only grow past four right after this frame was
                                    // added at the end, so the frame being filled is never the one
                                    // evicted.
                                    assemblies.remove(CollectionUtil.first(keys));
                                }
                                // Once every chunk has arrived, the frame id leaves the map and
                                // the chunks are joined in index order; for a count of 3 with
                                // chunks of 1000, 1000 and 400 bytes, the frame is 2400 bytes.
                                if (assembly.received == total) {
                                    assemblies.remove(Integer.valueOf(frameId));
                                    int size = 0;
                                    for (byte[] part : chunks) {
                                        size += part != null ? part.length : 0;
                                    }
                                    frame = new byte[size];
                                    int offset = 0;
                                    for (byte[] part : chunks) {
                                        if (part != null) {
                                            ByteArrays.copyInto(part, frame, offset, 0, 0, 12);
                                        }
                                        offset += part != null ? part.length : 0;
                                    }
                                }
                            }
                        }
                    }
                    if (frame == null) {
                        continue;
                    }
                    frames++;
                    // Logs the first three frames and then every 120th, to keep the log short.
                    if (frames <= 3 || frames % 120 == 0) {
                        AppLogger.info("WindowsJpeg", "Windows JPEG frame bytes=" + frame.length + " frames=" + frames);
                    }
                    ((FrameSink) receiver.listener).onFrame(frame);
                }
            }
            case 1: {
                WindowsPcmReceiver receiver = (WindowsPcmReceiver) first;
                DatagramSocket socket = (DatagramSocket) second;
                receiver.getClass();
                byte[] buffer = new byte[1528];
                // concealed counts silent buffers written for lost packets and packets counts
                // packets written; both only feed the log. expected holds the next sequence number
                // and stays null until the first accepted packet.
                long concealed = 0;
                long packets = 0;
                ExpectedSequence expected = null;
                while (true) {
                    AtomicBoolean running = receiver.running;
                    if (!running.get()) {
                        return;
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, 1528);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (Throwable e) {
                        if (running.get()) {
                            AppLogger.error("WindowsPcm", "Windows PCM receive failed", e);
                        }
                        return;
                    }
                    byte[] data = packet.getData();
                    data.getClass();
                    byte[] payload = receiver.authenticator.unwrap(packet.getLength(), data);
                    if (payload == null) {
                        continue;
                    }
                    int length = payload.length;
                    PcmPacket pcm = null;
                    // "MHA1" header, then sample rate, channel count and sequence number
                    if (length > 16 && payload[0] == 77 && payload[1] == 72 && payload[2] == 65 && payload[3] == 49) {
                        // The rate is read from offset 4, the channels as a 16-bit value at 8 and
                        // the sequence from offset 10; samples start at byte 16.
                        int sampleRate = WindowsPcmReceiver.readBigEndianInt(4, payload);
                        int channels = (payload[8] & 0xff) << 8 | payload[9] & 0xff;
                        int sequenceNumber = WindowsPcmReceiver.readBigEndianInt(10, payload);
                        // Only 8000 to 192000 Hz and one or two channels pass; other packets are
                        // skipped before any AudioTrack work.
                        if (8000 <= sampleRate && sampleRate < 192001 && 1 <= channels && channels < 3) {
                            pcm = new PcmPacket(sampleRate, channels, sequenceNumber, ByteArrays.copyRange(payload, 16, length));
                        }
                    }
                    if (pcm == null) {
                        continue;
                    }
                    int rate = pcm.sampleRate;
                    int channelCount = pcm.channels;
                    ValuePair format = new ValuePair(Integer.valueOf(rate), Integer.valueOf(channelCount));
                    AudioTrack track = receiver.audioTrack;
                    if (track != null) {
                        // The current track is reused only while the stored rate and channel pair
                        // matches this packet and the track still reports state 1; a change such
                        // as 48000 Hz stereo to 44100 Hz mono releases it and builds a new one.
                        if (!MediaUtil.objectsEqual(receiver.playbackState, format) || track.getState() != 1) {
                            track = null;
                        }
                    }
                    if (track == null) {
                        receiver.releaseAudioTrack();
                        // One channel selects mask 4, otherwise 12; getMinBufferSize returns a
                        // non-positive value for an unsupported format or an error, and then this
                        // packet is dropped without building a track.
                        int channelMask = channelCount == 1 ? 4 : 12;
                        int minBufferSize = AudioTrack.getMinBufferSize(rate, channelMask, 2);
                        if (minBufferSize > 0) {
                            Object built;
                            try {
                                built = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(3).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(channelMask).setEncoding(2).build()).setBufferSizeInBytes(minBufferSize).setTransferMode(1).build();
                            } catch (Throwable e) {
                                // A build failure becomes a Failure and then null, so, like a
                                // track that fails the state check, it only drops this packet, and
                                // the next packet tries again.
                                built = new Failure(e);
                            }
                            if (built instanceof Failure) {
                                built = null;
                            }
                            track = (AudioTrack) built;
                            if (track != null) {
                                if (track.getState() != 1) {
                                    track = null;
                                }
                                if (track != null) {
                                    track.play();
                                    // The track and its format are saved together, so the reuse
                                    // check above compares against the format this track was built
                                    // with.
                                    receiver.audioTrack = track;
                                    receiver.playbackState = format;
                                    AppLogger.info("WindowsPcm", "Windows PCM AudioTrack started rate=" + rate + " channels=" + channelCount);
                                }
                            }
                        }
                    }
                    if (track == null) {
                        continue;
                    }
                    WritePlan result;
                    byte[] samples = pcm.payload;
                    int sequence = pcm.sequence;
                    if (expected != null && sequence != expected.next) {
                        // The unsigned 32-bit distance from the expected number decides the case.
                        // With expected 10 and sequence 7 it is 4294967293, past half the range,
                        // so the packet counts as late and is dropped without moving expected.
                        // With expected -1 and sequence 0 it is 1, so wraparound reads as one lost
                        // packet.
                        long gap = (sequence - expected.next) & 4294967295L;
                        if (gap >= 2147483648L) {
                            // Older than the expected packet: drop it.
                            result = new WritePlan(NoItems.INSTANCE, 0, true, false, 10);
                        } else {
                            expected = new ExpectedSequence(sequence + 1);
                            // A gap above 4 writes the packet alone, with nothing concealed.
                            if (gap > 4) {
                                result = new WritePlan(ListUtil.listOf(samples), 0, false, true, 6);
                            } else {
                                // Fill the missing packets with silence.
                                int missing = (int) gap;
                                ArrayList silence = new ArrayList<>(missing);
                                for (int n = 0; n < missing; n++) {
                                    // Each silent buffer is a zero-filled array of this packet's
                                    // length, so sequence 13 after expected 10 writes three silent
                                    // buffers, then the samples, and adds 3 to concealed.
                                    silence.add(new byte[samples.length]);
                                }
                                ArrayList buffers = CollectionUtil.plus(silence, samples);
                                result = new WritePlan(buffers, missing, false, false, 12);
                            }
                        }
                    } else {
                        // The first packet, or one exactly on sequence, sets the next expected
                        // number; sequence + 1 wraps in int the same way the mask above does.
                        expected = new ExpectedSequence(sequence + 1);
                        result = new WritePlan(ListUtil.listOf(samples), 0, false, false, 14);
                    }
                    // Buffers are written in order; dropped packets are neither written nor
                    // counted.
                    if (!result.dropped) {
                        concealed += (long) result.concealed;
                        for (byte[] chunk : (List<byte[]>) result.buffers) {
                            track.write(chunk, 0, chunk.length, 0);
                        }
                        packets++;
                        if (packets <= 3 || packets % 500 == 0) {
                            AppLogger.info("WindowsPcm", "Windows PCM packets=" + packets + " rate=" + rate + " channels=" + channelCount + " concealed=" + concealed);
                        }
                    }
                }
            }
            case 2: {
                WindowsStreamActivity activity = (WindowsStreamActivity) first;
                // Finishes the activity only when MediaUtil.objectsEqual matches the session ids
                // and the activity is not already finishing, so a close for another session leaves
                // it open.
                if (activity != null) {
                    String sessionId = (String) second;
                    if (MediaUtil.objectsEqual(activity.sessionId, sessionId) && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
                return;
            }
            case 3: {
                WindowsStreamActivity activity = (WindowsStreamActivity) first;
                Bitmap previous = activity.lastFrame;
                // The new bitmap is stored and shown before the previous one is recycled, so the
                // ImageView is not left holding a recycled bitmap; a previous bitmap that is
                // already recycled is not recycled again.
                Bitmap bitmap = activity.lastFrame = (Bitmap) second;
                ImageView imageView = activity.imageView;
                if (imageView == null) {
                    MediaUtil.throwUninitialized("imageView");
                    throw null;
                }
                imageView.setImageBitmap(bitmap);
                if (previous != null) {
                    if (previous.isRecycled()) {
                        previous = null;
                    }
                    if (previous != null) {
                        previous.recycle();
                    }
                }
                View statusView = activity.statusView;
                if (statusView == null) {
                    MediaUtil.throwUninitialized("statusView");
                    throw null;
                }
                // The status view is hidden each time a frame is shown.
                statusView.setVisibility(View.GONE);
                return;
            }
            default: {
                ServerSocket serverSocket = (ServerSocket) second;
                while (true) {
                    ControlServer controlServer = (ControlServer) first;
                    AtomicBoolean running = controlServer.running;
                    if (!running.get()) {
                        return;
                    }
                    Socket client;
                    try {
                        // accept blocks until a client connects. A SocketException, which closing
                        // the server socket causes, ends the loop; other failures are logged while
                        // running, and the loop keeps accepting.
                        client = serverSocket.accept();
                    } catch (SocketException e) {
                        return;
                    } catch (Throwable e) {
                        if (running.get()) {
                            AppLogger.error("WindowsStream", "Windows control accept failed", e);
                        }
                        continue;
                    }
                    TaskExecutor taskExecutor = controlServer.executor;
                    // The client goes to the executor wrapped in a MultiTask with code 16; with no
                    // executor, or when tryExecute returns false, the socket is closed here and
                    // close errors are ignored.
                    if (taskExecutor != null && taskExecutor.tryExecute(new MultiTask(controlServer, client, 16))) {
                        continue;
                    }
                    try {
                        client.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }
}
