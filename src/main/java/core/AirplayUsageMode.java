package core;

/**
 * How AirPlay input is tuned: low latency for the pointer, or buffering for smooth media.
 * SettingsActivity maps by ordinal, so POINTER_PRIORITY must stay first.
 */
public enum AirplayUsageMode {
    POINTER_PRIORITY,
    MEDIA_PRIORITY
}
