package app.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;

import com.ralsatro.receiver.service.ReceiverService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiracastSinkTest.RecordingP2pManager.class)
public class MiracastSinkTest {
    /** Records the P2P calls the sink makes (the hidden WFD and listen calls included) and answers success. */
    @Implements(WifiP2pManager.class)
    public static class RecordingP2pManager extends ShadowWifiP2pManager {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void setWfdInfo(WifiP2pManager.Channel c, WifiP2pWfdInfo info, WifiP2pManager.ActionListener l) {
            calls.add("setWfdInfo enabled=" + info.isEnabled() + " primarySink=" + (info.getDeviceType() == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK)
                    + " port=" + info.getControlPort() + " available=" + info.isSessionAvailable());
            l.onSuccess();
        }

        @Implementation
        protected void startListening(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("startListening");
            l.onSuccess();
        }

        @Implementation
        protected void stopListening(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("stopListening");
            l.onSuccess();
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("discoverPeers");
            l.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("stopPeerDiscovery");
            l.onSuccess();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        RecordingP2pManager.calls.clear();
    }

    private MiracastSink sink() {
        return new MiracastSink(Robolectric.buildService(ReceiverService.class).get(), () -> true);
    }

    private static String warnings() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RECEIVER")) text.append(item.msg).append('\n');
        return text.toString();
    }

    private int p2pReceivers() {
        int count = 0;
        for (Object wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (((org.robolectric.shadows.ShadowApplication.Wrapper) wrapper).broadcastReceiver instanceof P2pStateReceiver) count++;
        }
        return count;
    }

    @Test
    public void startAdvertisesPrimarySinkListensDiscoversAndCloseUndoesIt() throws Exception {
        // A privileged install is granted what the packaged manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        MiracastSink sink = sink();

        assertTrue(sink.startSink());
        assertEquals(List.of("setWfdInfo enabled=true primarySink=true port=7236 available=true", "startListening", "discoverPeers"),
                RecordingP2pManager.calls);
        assertEquals(1, p2pReceivers());

        RecordingP2pManager.calls.clear();
        sink.close();
        assertEquals(List.of("stopPeerDiscovery", "stopListening", "setWfdInfo enabled=false primarySink=true port=7236 available=false"),
                RecordingP2pManager.calls);
        assertEquals(0, p2pReceivers());
        assertEquals(null, sink.channel);
    }

    @Test
    public void withoutPermissionsOrGateItDoesNotStartAndLogsWhy() {
        assertFalse(sink().startSink());
        assertTrue(warnings(), warnings().contains("Miracast discovery permission missing: android.permission.NEARBY_WIFI_DEVICES"));

        shadowOf(app).grantPermissions("android.permission.NEARBY_WIFI_DEVICES", "android.permission.CONFIGURE_WIFI_DISPLAY");
        assertFalse(sink().startSink());
        assertTrue(warnings(), warnings().contains("missing=android.permission.NETWORK_SETTINGS, android.permission.CONTROL_WIFI_DISPLAY"));

        shadowOf(app).grantPermissions("android.permission.NETWORK_SETTINGS", "android.permission.CONTROL_WIFI_DISPLAY");
        MiracastSink denied = new MiracastSink(Robolectric.buildService(ReceiverService.class).get(), () -> false);
        assertFalse(denied.startSink());
        assertTrue(warnings(), warnings().contains("Miracast startup denied by runtime access gate"));

        assertEquals(List.of(), RecordingP2pManager.calls);
        assertEquals(0, p2pReceivers());
    }

    @Test
    public void belowAndroid11ItDoesNotStartAndLogsWhy() {
        shadowOf(app).grantPermissions("android.permission.NEARBY_WIFI_DEVICES", "android.permission.NETWORK_SETTINGS",
                "android.permission.CONFIGURE_WIFI_DISPLAY", "android.permission.CONTROL_WIFI_DISPLAY");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertFalse(sink().startSink());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(warnings(), warnings().contains("Miracast WFD sink APIs require Android 11 or newer"));
        assertEquals(List.of(), RecordingP2pManager.calls);
        assertEquals(0, p2pReceivers());
    }
}
