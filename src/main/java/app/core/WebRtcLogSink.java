package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.Loggable;
import org.webrtc.Logging;

/**
 * The WebRTC library's log sink (kind 2): only errors reach the app log, as a cleaned component
 * text.
 */
public final class WebRtcLogSink implements Loggable {
    public final int kind;

    public WebRtcLogSink(int kind) {
        this.kind = kind;
    }

    @Override
    public void onLogMessage(String message, Logging.Severity sev, String tag) {
        // Every character outside letters, digits, '_', '.' and '-' is removed, and the result is
        // cut to 40 characters. Only this cleaned tag (the component) reaches the log.
        Pattern pattern = Pattern.compile("[^A-Za-z0-9_.-]");
        Matcher m = pattern.matcher(tag);
        String s = m.replaceAll("");
        if (s.length() > 40) {
            s = s.substring(0, 40);
        }
        // Severities ordered at or above LS_ERROR are logged. Lower ones are dropped.
        if (sev.compareTo(Logging.Severity.LS_ERROR) >= 0) {
            AppLogger.warn("BrowserCastNative", "libwebrtc error component=" + s);
        }
    }
}
