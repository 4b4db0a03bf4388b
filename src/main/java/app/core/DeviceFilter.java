/*
 * Picks the blocking integrity signals out of a collection and formats signal names for the log.
 * filterBlocking walks its input once and keeps each signal whose blocking flag is set, in the
 * order first seen, with duplicates collapsed by the set. filter and violations copy that result
 * into a list.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Sorts integrity signals into blocking and reported ones, and formats them for the log.
 */
public final class DeviceFilter {
    /** Lowercase hex SHA-256. */
    public static final RegexPattern digestPattern = new RegexPattern("[0-9a-f]{64}");

    private DeviceFilter() {
    }

    public static LinkedHashSet<IntegritySignal> filterBlocking(Collection signals) {
        // The LinkedHashSet keeps first-seen order and drops repeated signals.
        LinkedHashSet<IntegritySignal> blocking = new LinkedHashSet<>();
        Iterator it = signals.iterator();
        while (it.hasNext()) {
            IntegritySignal signal = (IntegritySignal) it.next();
            if (signal.blocking) {
                blocking.add(signal);
            }
        }
        return blocking;
    }

    public static List<IntegritySignal> filter(Collection signals) {
        // The list is a new copy, so changing it leaves the set returned by filterBlocking as it
        // was.
        return new ArrayList<>(filterBlocking(signals));
    }

    public static List<IntegritySignal> violations(Collection signals) {
        return filter(signals);
    }

    /** Names joined by commas, or "none". */
    public static String describe(Collection signals) {
        // Checked first so that empty input reads as none and never as an empty string.
        if (signals.isEmpty()) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        Iterator it = signals.iterator();
        while (it.hasNext()) {
            // A comma goes before every name after the first, so two signals come out as
            // FIRST,SECOND.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(((IntegritySignal) it.next()).name());
        }
        return sb.toString();
    }
}
