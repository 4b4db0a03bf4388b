/*
 * Brings a Wi-Fi Display sink up through WifiP2pManager and tears it down again. startSink checks
 * the access gate, SDK level, manager and permissions, then opens a P2P channel and registers a
 * broadcast receiver. It then advertises WFD info and enables listening through reflection, and
 * finally starts peer discovery. The channel and receiver fields are shared with close, which
 * undoes those steps and clears both fields. startSink calls close itself when advertising or
 * listening fails.
 */
package app.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.os.Looper;

import com.ralsatro.receiver.service.ReceiverService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/** Android 11+ Miracast/WFD sink lifecycle. */
public final class MiracastSink implements AutoCloseable {
    /**
     * startSink requires every one of these to be granted, and it logs all the missing ones by
     * name before refusing.
     */
    public static final List<String> PRIVILEGED_PERMISSIONS = ArrayLists.listOf(new String[]{
            "android.permission.NETWORK_SETTINGS",
            "android.permission.CONFIGURE_WIFI_DISPLAY",
            "android.permission.CONTROL_WIFI_DISPLAY"});

    public final ReceiverService service;
    /**
     * Invoked once per startSink call. A false result or a thrown exception both stop startup.
     */
    public final Function0<Boolean> accessGate;
    public final WifiP2pManager p2pManager;
    /**
     * Stays null until startSink gets a channel from initialize, and close resets it to null.
     */
    public WifiP2pManager.Channel channel;
    public P2pStateReceiver receiver;

    public MiracastSink(ReceiverService service, Function0<Boolean> accessGate) {
        this.service = service;
        this.accessGate = accessGate;
        Object systemService = service.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // Null when the system service is absent or of another type. In that case startSink
        // refuses and close skips all P2P calls.
        this.p2pManager = systemService instanceof WifiP2pManager ? (WifiP2pManager) systemService : null;
    }

    public final boolean startSink() {
        Object allowed;
        try {
            // The exception is caught and wrapped rather than propagated, so a failing gate cannot
            // escape startSink.
            allowed = accessGate.invoke();
        } catch (Throwable throwable) {
            allowed = new FailureResult(throwable);
        }
        // A failing gate counts as a denial.
        if (!(Boolean) (allowed instanceof FailureResult ? Boolean.FALSE : allowed)) {
            AppLogger.warn("MiracastSink", "Miracast startup denied by runtime access gate");
            return false;
        }
        if (Build.VERSION.SDK_INT < 30) {
            AppLogger.warn("MiracastSink", "Miracast WFD sink APIs require Android 11 or newer");
            return false;
        }
        WifiP2pManager manager = p2pManager;
        if (manager == null) {
            AppLogger.warn("MiracastSink", "WifiP2pManager unavailable; Miracast is unsupported");
            return false;
        }
        // From SDK 33 on, discovery needs the nearby-devices permission; earlier versions need
        // fine location instead.
        String discoveryPermission = Build.VERSION.SDK_INT >= 33 ? "android.permission.NEARBY_WIFI_DEVICES" : "android.permission.ACCESS_FINE_LOCATION";
        if (service.checkSelfPermission(discoveryPermission) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.warn("MiracastSink", "Miracast discovery permission missing: " + discoveryPermission);
            return false;
        }
        // Collects every missing permission instead of stopping at the first, so a single log line
        // names them all.
        ArrayList<String> missingPrivileged = new ArrayList<>();
        for (String permission : PRIVILEGED_PERMISSIONS) {
            if (service.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missingPrivileged.add(permission);
        }
        if (!missingPrivileged.isEmpty()) {
            AppLogger.warn("MiracastSink", "Miracast requires privileged system installation; missing=" + TextJoin.joinToString(missingPrivileged, null, null, null, null, 63));
            return false;
        }
        // Channel callbacks are delivered on the main looper.
        WifiP2pManager.Channel ch = manager.initialize(service, Looper.getMainLooper(), new P2pChannelListener());
        if (ch == null) {
            AppLogger.warn("MiracastSink", "WifiP2p channel unavailable; Miracast stopped");
            return false;
        }
        channel = ch;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.ACTION_WIFI_P2P_LISTEN_STATE_CHANGED);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        P2pStateReceiver broadcastReceiver = new P2pStateReceiver(this, manager, ch);
        if (Build.VERSION.SDK_INT >= 33) AudioTrackHelper.registerReceiverCompat(service, broadcastReceiver, filter);
        else service.registerReceiver(broadcastReceiver, filter);
        // The receiver is stored before advertising, so the close call on failure below can still
        // unregister it.
        receiver = broadcastReceiver;
        // Because of short-circuiting, listening is not attempted when advertising fails. Either
        // failure releases the channel and receiver through close.
        if (!advertiseWfdSink(manager, ch, true) || !setListening(manager, ch, true)) {
            close();
            return false;
        }
        // Discovery starts only after both steps succeed. Its outcome goes only to the listener
        // and does not change the return value.
        manager.discoverPeers(ch, new P2pActionListener("P2P peer discovery started", "discoverPeers"));
        AppLogger.info("MiracastSink", "Miracast WFD Primary Sink requested on RTSP 7236");
        return true;
    }

    /**
     * Also handles a partial start: a null channel skips the P2P steps and a null receiver skips
     * unregistering. Each step sits in its own try so that one failure does not block the rest.
     */
    @Override public final void close() {
        WifiP2pManager.Channel ch = channel;
        WifiP2pManager manager = p2pManager;
        if (manager != null && ch != null) {
            try { manager.stopPeerDiscovery(ch, new P2pActionListener("P2P peer discovery stopped", "stopPeerDiscovery")); } catch (Throwable ignored) {}
            try { setListening(manager, ch, false); } catch (Throwable ignored) {}
            try { advertiseWfdSink(manager, ch, false); } catch (Throwable ignored) {}
        }
        P2pStateReceiver broadcastReceiver = receiver;
        if (broadcastReceiver != null) {
            try { service.unregisterReceiver(broadcastReceiver); } catch (Throwable ignored) {}
        }
        if (ch != null) {
            try { ch.close(); } catch (Throwable ignored) {}
        }
        // Clearing the fields means a second close makes no P2P calls on the old channel.
        receiver = null;
        channel = null;
        AppLogger.info("MiracastSink", "Miracast sink stopped");
    }

    /** Calls the hidden startListening/stopListening method through reflection. */
    public static boolean setListening(WifiP2pManager manager, WifiP2pManager.Channel ch, boolean enabled) {
        String name = enabled ? "startListening" : "stopListening";
        Method method = null;
        Method[] declared = manager.getClass().getMethods();
        MediaUtil.checkNotNullNamed(declared, "getMethods(...)");
        // Matches on name and on a parameter count of two (channel and listener). Parameter types
        // are not checked, and the first match in getMethods order wins.
        for (Method candidate : declared) {
            String methodName = candidate.getName();
            if (MediaUtil.objectsEqual(methodName, name) && candidate.getParameterTypes().length == 2) {
                method = candidate;
                break;
            }
        }
        if (method == null) {
            AppLogger.warn("MiracastSink", name + " unavailable on this firmware");
            return false;
        }
        Object result;
        try {
            result = method.invoke(manager, ch, new P2pActionListener(enabled ? "P2P listen started" : "P2P listen stopped", name));
        } catch (Throwable throwable) {
            result = new FailureResult(throwable);
        }
        Throwable error = FunctionBase.asThrowable(result);
        if (error != null) {
            AppLogger.warnWithCause("MiracastSink", name + " blocked by firmware", error);
        }
        // The result reflects only whether the reflective invoke threw. The listener's later
        // callbacks are not consulted here.
        return !(result instanceof FailureResult);
    }

    /** Publishes or withdraws the WFD sink info through the hidden setWfdInfo method. */
    public static boolean advertiseWfdSink(WifiP2pManager manager, WifiP2pManager.Channel ch, boolean enabled) {
        WifiP2pWfdInfo info = WfdInfoCompat.newInfo();
        // The enabled and session-available flags both follow the argument; the remaining fields
        // come from WfdInfoCompat.
        info.setEnabled(enabled);
        WfdInfoCompat.configureDeviceType(info);
        info.setSessionAvailable(enabled);
        WfdInfoCompat.configureControlPort(info);
        WfdInfoCompat.configureMaxThroughput(info);
        WfdInfoCompat.configureSessionFlags(info);
        Object result = null;
        Method method = null;
        String message = enabled ? "WFD Primary Sink advertised" : "WFD Sink advertisement disabled";
        P2pActionListener listener = new P2pActionListener(message, "setWfdInfo");
        Method[] methods = manager.getClass().getMethods();
        MediaUtil.checkNotNullNamed(methods, "getMethods(...)");
        for (Method candidate : methods) {
            String methodName = candidate.getName();
            // Three parameters: channel, info and listener, in that order, as passed to invoke
            // below.
            if (MediaUtil.objectsEqual(methodName, "setWfdInfo") && candidate.getParameterTypes().length == 3) {
                method = candidate;
                break;
            }
        }
        if (method == null) {
            AppLogger.warn("MiracastSink", "setWfdInfo unavailable on this firmware");
            return false;
        }
        try {
            result = method.invoke(manager, ch, info, listener);
        } catch (Throwable throwable) {
            result = new FailureResult(throwable);
        }
        Throwable error = FunctionBase.asThrowable(result);
        if (error != null) {
            AppLogger.warnWithCause("MiracastSink", "setWfdInfo blocked by firmware", error);
        }
        // As in setListening, true only means the invoke did not throw.
        return !(result instanceof FailureResult);
    }
}
