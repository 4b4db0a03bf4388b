package app.core;

/**
 * A casting request waiting for the user's answer: its key, the sender (null when only a name is
 * known), the name shown on the prompt and the elapsedRealtime at which it expires.
 */
public final class ApprovalRequest {
    public final String requestKey;
    public final CastingSource source;
    public final String displayName;
    public final long expiresAtMs;

    public ApprovalRequest(String requestKey, CastingSource source, String displayName, long expiresAtMs) {
        MediaUtil.checkParameterNotNull(requestKey, "requestKey");
        MediaUtil.checkParameterNotNull(displayName, "displayName");
        this.requestKey = requestKey;
        this.source = source;
        this.displayName = displayName;
        this.expiresAtMs = expiresAtMs;
    }
}
