/*
 * Caches RequestRouters keyed by sender address, holding every part that
 * ProtocolCoordinator.createSession needs to build one. getOrCreate is synchronized, so two
 * connections from the same address arriving together still get one shared router. Every router
 * built here also shares the single FairPlayCodec created with the cache.
 */
package app.core;

import java.util.HashMap;
import kotlin.jvm.functions.Function0;

/**
 * One RequestRouter per sender address, so a sender's pairing holds across its control
 * connections. Routers are built by ProtocolCoordinator.createSession from the parts held here.
 */
public final class SessionCache {
    public final PreferencesStore settings;
    public final ProtocolCoordinator coordinator;
    public final ActionHandler actionHandler;
    public final RaopServerRef serverRef;
    public final DeviceConfig deviceConfig;
    public final PortSet portSet;
    public final int timingPort;
    public final MirrorApprovalManager approvalManager;
    public final MirrorStream mirrorStream;
    public final RaopPlayback raopPlayback;
    /**
     * This single codec instance is passed to every router, whatever the sender address.
     */
    public final FairPlayCodec fairPlayCodec = new FairPlayCodec();
    private final HashMap<String, RequestRouter> routers = new HashMap<>();

    public SessionCache(PreferencesStore settings, ProtocolCoordinator coordinator, ActionHandler actionHandler, RaopServerRef serverRef, DeviceConfig deviceConfig, PortSet portSet, int timingPort, MirrorApprovalManager approvalManager, MirrorStream mirrorStream, RaopPlayback raopPlayback) {
        this.settings = settings;
        this.coordinator = coordinator;
        this.actionHandler = actionHandler;
        this.serverRef = serverRef;
        this.deviceConfig = deviceConfig;
        this.portSet = portSet;
        this.timingPort = timingPort;
        this.approvalManager = approvalManager;
        this.mirrorStream = mirrorStream;
        this.raopPlayback = raopPlayback;
    }

    /** The address's router, built on first use; onDisconnect drops that sender's connection. */
    public final synchronized Object getOrCreate(String address, Function0 onDisconnect) {
        RequestRouter router = routers.get(address);
        // Only the first call for an address passes its onDisconnect to createSession; callbacks
        // from later calls for that address are ignored, and the router keeps the first one.
        if (router == null) {
            router = ProtocolCoordinator.createSession(settings, coordinator, actionHandler, serverRef, deviceConfig, portSet, timingPort, approvalManager, mirrorStream, raopPlayback, fairPlayCodec, address, onDisconnect);
            routers.put(address, router);
        }
        // The declared return type is Object, but the value is always the RequestRouter stored for
        // this address.
        return router;
    }
}
