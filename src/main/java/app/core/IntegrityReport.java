package app.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The result of the local integrity check: the installed APK's SHA-256 (64 zeros when it could not
 * be read) and the signals found, in check order.
 */
public final class IntegrityReport {
    public final String apkDigest;
    public final Set<IntegritySignal> signals;
    /** The same set, under the name the runtime authorization reads. */
    public final Set<IntegritySignal> integritySignals;

    public IntegrityReport(String apkDigest, Set signals) {
        this.apkDigest = apkDigest;
        this.signals = Collections.unmodifiableSet(new LinkedHashSet<IntegritySignal>(signals));
        this.integritySignals = this.signals;
    }

    public boolean hasBlockingSignals() {
        return !DeviceFilter.filterBlocking(this.signals).isEmpty();
    }

    /**
     * True when the report holds a blocking signal, which makes the device unfit for receiving
     * (PlaybackReadiness reads it that way).
     */
    public boolean isValid() {
        return hasBlockingSignals();
    }

    /** The same test, under the name the browser cast screen reads. */
    public boolean isComplete() {
        return hasBlockingSignals();
    }

    /** A report with a blocking signal revokes the receiver's integrity session. */
    public boolean isRevoked() {
        return hasBlockingSignals();
    }

    /** The signals in the text form sent to the licence server. */
    public String runtimeReport() {
        return IntegritySignals.encode(this.signals);
    }
}
