package app.core;

import android.util.Log;

/**
 * In-memory ring buffer of the app's own log lines. Every entry is passed through {@link LogRedactor}
 * BEFORE storage. Warnings and errors are also mirrored to logcat.
 */
public abstract class AppLogger {

    /**
     * Every log call locks this shared buffer, so it also serialises writers across threads.
     */
    public static final StreamParser buffer = new StreamParser(4, '\0');

    public static final AppLogger INSTANCE = new AppLogger() {
    };

    public static void info(String tag, String message) {
        MediaUtil.checkParameterNotNull(message, "message");
        log(LogLevel.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        MediaUtil.checkParameterNotNull(message, "message");
        log(LogLevel.WARN, tag, message);
    }

    public static void warnWithCause(String tag, String message, Throwable t) {
        MediaUtil.checkParameterNotNull(message, "message");
        MediaUtil.checkParameterNotNull(t, "error");
        // Only the throwable's simple class name is appended, not its message or stack trace.
        log(LogLevel.WARN, tag, message + " [" + t.getClass().getSimpleName() + "]");
    }

    public static void error(String tag, String message) {
        MediaUtil.checkParameterNotNull(message, "message");
        log(LogLevel.ERROR, tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        MediaUtil.checkParameterNotNull(message, "message");
        MediaUtil.checkParameterNotNull(t, "error");
        log(LogLevel.ERROR, tag, message + " [" + t.getClass().getSimpleName() + "]");
    }

    // Other names callers use for the methods above.

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void d(String tag, String message) {
        MediaUtil.checkParameterNotNull(message, "message");
        log(LogLevel.DEBUG, tag, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void logException(String tag, String message, Throwable t) {
        warnWithCause(tag, message, t);
    }

    public static void log(LogLevel level, String tag, String message) {
        // Redact before it is stored OR mirrored anywhere — defense in depth.
        String redacted = message;
        redacted = LogRedactor.redact(redacted);
        // The time is read before taking the lock, so under contention entries can be stored
        // slightly out of timestamp order.
        long now = System.currentTimeMillis();
        synchronized (buffer) {
            EntryDeque entries;
            // Drop the oldest entries until there is room for one more.
            while (true) {
                entries = (EntryDeque) buffer.data;
                if (entries.size() < buffer.count) {
                    break;
                }
                entries.removeFirst();
            }
            // The stored text is redacted a second time; the logcat mirror below uses the
            // once-redacted text.
            entries.addLast(new LogEntry(now, level, tag, LogRedactor.redact(redacted)));
        }
        try {
            // The two lowest levels are kept in the buffer only.
            int ordinal = level.ordinal();
            // This mapping depends on the declaration order of LogLevel; reordering its constants
            // changes what reaches logcat.
            if (ordinal != 0 && ordinal != 1) {
                if (ordinal == 2) {
                    Log.w("RECEIVER", "[" + tag + "] " + redacted);
                } else if (ordinal == 3) {
                    Log.e("RECEIVER", "[" + tag + "] " + redacted);
                } else {
                    // Any other level throws here, and the catch below swallows it, so that entry
                    // stays in the buffer only.
                    throw new UnmatchedBranchException();
                }
            }
        } catch (Throwable th) {
        }
    }
}
