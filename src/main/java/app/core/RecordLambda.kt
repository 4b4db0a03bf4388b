/*
 * Bundles several one-argument callbacks into a single class, choosing behaviour by kind. Each
 * kind casts its argument to one expected type, so a mismatched argument throws
 * ClassCastException. Kinds cover codec checks, string formatting, redaction, session cleanup and
 * ProtocolFlags updates.
 */
package app.core

import android.media.MediaCodecInfo
import java.net.URLEncoder

class RecordLambda(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> (p1 as MediaCodecInfo).isEncoder
        // Callbacks whose argument is ignored.
        1 -> Unit
        // The MIME type match ignores case.
        2 -> (p1 as MediaCodecInfo).supportedTypes.any { it.equals("audio/mp4a-latm", ignoreCase = true) }
        3 -> (p1 as String).replaceFirstChar { it.uppercase() }
        4 -> {
            AppLogger.warnWithCause("PlaybackSession", "Playback stop callback failed", p1 as Throwable)
            Unit
        }
        5 -> {
            // Releases the session and the stored approval under the same prefixed key; the result
            // of the remove call is returned.
            val requestKey = "raop-" + (p1 as String)
            SessionRegistry.release(requestKey)
            ApprovalStore.remove(requestKey)
        }
        6 -> Unit
        // Keeps the first capture group and replaces the rest, e.g. a group "token" yields
        // "token=<redacted>".
        7 -> (p1 as MatchResult).groupValues[1] + "=<redacted>"
        8 -> (p1 as MatchResult).groupValues[1] + "<redacted-code>"
        // Kinds 9 and 15 both return a copy with miracast enabled.
        9 -> (p1 as ProtocolFlags).copy(miracast = true)
        10 -> {
            val state = p1 as ProtocolFlags
            // Toggles return a copy with one flag inverted.
            state.copy(airplay = !state.airplay)
        }
        11 -> (p1 as ProtocolFlags).copy(miracast = false)
        12 -> {
            val state = p1 as ProtocolFlags
            state.copy(dlna = !state.dlna)
        }
        13 -> {
            val state = p1 as ProtocolFlags
            state.copy(cast = !state.cast)
        }
        14 -> {
            val state = p1 as ProtocolFlags
            state.copy(windows = !state.windows)
        }
        15 -> (p1 as ProtocolFlags).copy(miracast = true)
        // Masking to 0..255 turns a negative byte such as -1 into "ff".
        16 -> "%02x".format((p1 as Byte).toInt() and 0xff)
        17 -> {
            // Formats a log line as "L/tag: message".
            val entry = p1 as LogEntry
            "${entry.level.name.first()}/${entry.tag}: ${entry.message}"
        }
        18 -> "%02x".format(p1 as Byte)
        // Percent-encodes as UTF-8, with spaces becoming "+".
        19 -> URLEncoder.encode(p1 as String, "UTF-8")
        // Kind 20 returns true whatever the argument.
        20 -> true
        else -> "%02x".format((p1 as Byte).toInt() and 0xff)
    }
}
