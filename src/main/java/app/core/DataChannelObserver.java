/*
 * Listens on a WebRTC data channel, turns sender-stats text messages into a verdict stored on the
 * receiver session, and logs each channel state change. onMessage decodes the payload as UTF-8
 * JSON, pulls four metrics from its sample object and passes them as a map to the session config's
 * evaluate method. Binary frames, other message types, a missing sample and malformed payloads all
 * leave senderIsStatic as it was.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {
    public final ReceiverSession session;

    public final DataChannel channel;
    public DataChannelObserver(ReceiverSession session, DataChannel channel) {
        this.session = session;
        this.channel = channel;
    }

    @Override
    public void onBufferedAmountChange(long amount) {
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        MediaUtil.checkParameterNotNull(buffer, "buffer");
        if (buffer.binary) {
            return;
        }
        ReceiverSession receiverSession = this.session;
        ByteBuffer byteBuffer = buffer.data;
        MediaUtil.checkNotNullNamed(byteBuffer, "data");
        receiverSession.getClass();
        try {
            // Reading through a read-only duplicate copies every remaining byte and leaves the
            // original buffer's position and limit unchanged.
            ByteBuffer readOnlyBuffer = byteBuffer.asReadOnlyBuffer();
            byte[] bytes = new byte[readOnlyBuffer.remaining()];
            readOnlyBuffer.get(bytes);
            Charset charset = StandardCharsets.UTF_8;
            MediaUtil.checkNotNullNamed(charset, "UTF_8");
            JSONObject message = new JSONObject(new String(bytes, charset));
            if (!MediaUtil.objectsEqual(message.optString("type"), "sender-stats")) {
                return;
            }
            JSONObject sample = message.optJSONObject("sample");
            if (sample == null) {
                return;
            }
            // A missing metric falls back to 0.0, and a missing qualityLimitationReason falls back
            // to none, so evaluate always receives all four keys.
            receiverSession.senderIsStatic = receiverSession.config.evaluate(Ranges.mapOf(
                    new KeyValue("framesPerSecond", sample.optDouble("framesPerSecond", 0.0d)),
                    new KeyValue("bitrate", sample.optDouble("bitrate", 0.0d)),
                    new KeyValue("encodeMs", sample.optDouble("encodeMs", 0.0d)),
                    new KeyValue("qualityLimitationReason", sample.optString("qualityLimitationReason", "none"))));
        } catch (Throwable ignored) {
            // Malformed stats messages are ignored.
        }
    }

    @Override
    public void onStateChange() {
        // Locale.ROOT keeps the lowercase state name independent of the device language.
        String stateName = this.channel.state().name().toLowerCase(Locale.ROOT);
        MediaUtil.checkNotNullNamed(stateName, "toLowerCase(...)");
        this.session.logNative("info", "native data-channel-state=" + stateName);
    }
}
