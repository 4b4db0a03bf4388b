package app.core;

/**
 * One line of the app's log buffer; the message is already redacted.
 */
public final class LogEntry {
    public final long time;
    public final LogLevel level;
    public final String tag;
    public final String message;

    public LogEntry(long time, LogLevel level, String tag, String message) {
        this.time = time;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    /**
     * "L/tag: message", as the diagnostics screen shows it.
     */
    @Override
    public String toString() {
        return this.level.name().charAt(0) + "/" + this.tag + ": " + this.message;
    }
}
