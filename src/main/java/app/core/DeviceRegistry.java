package app.core;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Integrity signals that come from the device rather than the app: an su binary on the usual
 * system paths.
 */
public final class DeviceRegistry {
    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};

    private DeviceRegistry() {
    }

    public static Set<IntegritySignal> getRegisteredDevices() {
        LinkedHashSet<IntegritySignal> signals = new LinkedHashSet<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                signals.add(IntegritySignal.SU_BINARY_PRESENT);
                break;
            }
        }
        return signals;
    }

    public static Set<IntegritySignal> current() {
        return getRegisteredDevices();
    }

    public static Set<IntegritySignal> snapshot() {
        return getRegisteredDevices();
    }
}
