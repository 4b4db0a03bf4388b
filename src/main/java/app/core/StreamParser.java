package app.core;

/**
 * {@link Logger2} under the name most callers use: the JSON text reader ({@code new
 * StreamParser(text)}) and the type of {@link AppLogger#buffer}. Some callers also log through
 * it; those calls go to {@link AppLogger}.
 */
public class StreamParser extends Logger2 {

    public StreamParser(String text) {
        super(text);
    }

    public StreamParser(int count, Object data) {
        super(count, data);
    }

    public StreamParser(int poolSize, char separator) {
        super(poolSize, separator);
    }

    public static void info(String tag, String message) {
        AppLogger.info(tag, message);
    }

    public static void warn(String tag, String message) {
        AppLogger.warn(tag, message);
    }

    public static void warnWithCause(String tag, String message, Throwable t) {
        AppLogger.warnWithCause(tag, message, t);
    }
}
