package app.core;

import java.util.regex.Pattern;

/**
 * Small helpers: the receiver's device name and Kotlin's regex flags.
 */
public final class DeviceNames {

    private DeviceNames() {
    }

    /**
     * Pattern flags as Kotlin's Regex passes them: a case-insensitive pattern also ignores case
     * outside ASCII.
     */
    public static int toFlags(int flags) {
        return (flags & Pattern.CASE_INSENSITIVE) != 0 ? flags | Pattern.UNICODE_CASE : flags;
    }

    public static int patternFlags(int flags) {
        return toFlags(flags);
    }

    /**
     * The name as the receiver advertises it: control characters dropped, runs of white space made
     * one space, trimmed, and cut to 63 characters (the longest DNS-SD instance label). A name with
     * nothing left gives null.
     */
    public static String normalize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean pendingSpace = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                pendingSpace = sb.length() > 0;
            } else if (!Character.isISOControl(c)) {
                if (pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append(c);
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.length() > 63 ? sb.substring(0, 63).trim() : sb.toString();
    }
}
