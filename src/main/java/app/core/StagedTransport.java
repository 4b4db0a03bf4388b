package app.core;

import java.util.Locale;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A mirror transport waiting for the TV's approval: the sender's address, the request key the
 * prompt is keyed by, the session's keys, the completion told whether the transport may start,
 * and the callback that closes the sender's control connection.
 */
public final class StagedTransport {
    public final String source;
    public final String requestKey;
    public final FairPlayKeys descriptor;
    public final Function1 completion;
    public final Function0 callback;
    public final String address;

    public StagedTransport(String source, String requestKey, FairPlayKeys descriptor, Function1 completion, Function0 callback) {
        this.source = source;
        this.requestKey = requestKey;
        this.descriptor = descriptor;
        this.completion = completion;
        this.callback = callback;
        this.address = source.trim().toLowerCase(Locale.ROOT);
    }

    /** The transport to start once approved: this one. */
    public final StagedTransport activate() {
        return this;
    }
}
