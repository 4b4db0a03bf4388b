package app.core;

/**
 * Levels of the app's own log, lowest first. AppLogger mirrors WARN and ERROR to logcat by ordinal,
 * so the order matters.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
