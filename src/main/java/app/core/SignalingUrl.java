package app.core;

/**
 * A browser-cast signalling server address that passed CertChainCleaner.parseSignalingUrl.
 */
public final class SignalingUrl {
    public final String value;

    public SignalingUrl(String value) {
        this.value = value;
    }
}
