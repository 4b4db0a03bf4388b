package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Told by the RAOP server when a sender's control connection ends (argument: its address). The
 * audio stream of that connection ends with it, so playback is flushed.
 */
public final class RaopEventHandler implements Function1 {
    public final ProtocolCoordinator coordinator;
    public final ActionHandler actionHandler;
    public final RaopPlayback playback;
    public final int kind;

    public RaopEventHandler(ProtocolCoordinator coordinator, ActionHandler actionHandler, RaopPlayback playback, int kind) {
        this.coordinator = coordinator;
        this.actionHandler = actionHandler;
        this.playback = playback;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object address) {
        this.playback.flush();
        AppLogger.info("RaopAudio", "RAOP control connection ended source=" + address);
        return Unit.INSTANCE;
    }
}
