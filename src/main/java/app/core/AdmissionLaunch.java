package app.core;

/** Where AcceptTask leaves its outcome, ACCEPTED or BUSY; null until it ran. */
public final class AdmissionLaunch {
    public Admission status;
}
