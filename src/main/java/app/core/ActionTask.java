/*
 * Runs one of many small UI and service actions, picked by caseId, and returns its result or
 * NoResult.INSTANCE. caseId is final, so an instance always runs the same action each time
 * invoke() is called through Function0. The actions cover the advanced settings screen (save,
 * defaults, close), the purchase and recovery dialogs, credential and commerce calls, pausing and
 * restoring discovery, a mirror keyframe request, ending a session and opening settings screens.
 * Cases that use target, the field inherited from BaseTask, cast it to the type they need, so
 * caseId and target must be paired or invoke throws ClassCastException.
 */
package app.core;

import com.ralsatro.receiver.service.ReceiverService;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.commerce.PurchaseActivity;
import com.ralsatro.receiver.legal.LegalConsentActivity;
import com.ralsatro.receiver.settings.AdvancedSettingsActivity;
import com.ralsatro.receiver.settings.SettingsActivity;
import com.ralsatro.receiver.ui.BrowserCastActivity;
import com.ralsatro.receiver.ui.HelpActivity;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.jvm.functions.Function0;

public final class ActionTask extends BaseTask implements Function0 {
    public final int caseId;

    /**
     * status becomes caseId and picks the branch in invoke(); the other arguments go unchanged to
     * BaseTask.
     */
    public ActionTask(int i, Object p0, Class type, String p1, String p2, int cost, int status) {
        super(i, p0, type, p1, p2, cost);
        this.caseId = status;
    }

    @Override
    public final Object invoke() {
        // Some cases run the same code: 5, 7 and 10 load credentials; 6, 9 and 12 register the
        // installation; 8 and 11 clear credentials; 13 and 23 read playback status; 24 and 27
        // check isOpen. Any caseId without its own case, including negatives and values of 29 or
        // more, reaches the default branch and opens overlay settings.
        switch (caseId) {
            case 0: {
                AdvancedSettingsActivity activity = (AdvancedSettingsActivity) this.target;
                // The typed name is normalized first; a null result means the name is rejected and
                // nothing below is saved.
                String name = DeviceNames.normalize(
                        ((EditText) activity.findViewById(R.id.input_device_name)).getText().toString());
                if (name == null) {
                    activity.showStatus(R.string.advanced_settings_invalid_name, true);
                    return NoResult.INSTANCE;
                }
                // Ports are checked in order, airplay, then DLNA, then cast; the first field for
                // which readPort returns null stops the save with the invalid-port status, and
                // later fields are not read.
                Integer airplayPort = activity.readPort(R.id.input_airplay_port);
                if (airplayPort == null) {
                    activity.showStatus(R.string.advanced_settings_invalid_port, true);
                    return NoResult.INSTANCE;
                }
                Integer dlnaPort = activity.readPort(R.id.input_dlna_port);
                if (dlnaPort == null) {
                    activity.showStatus(R.string.advanced_settings_invalid_port, true);
                    return NoResult.INSTANCE;
                }
                Integer castPort = activity.readPort(R.id.input_cast_port);
                if (castPort == null) {
                    activity.showStatus(R.string.advanced_settings_invalid_port, true);
                    return NoResult.INSTANCE;
                }
                PortConfig ports = new PortConfig(airplayPort, dlnaPort, castPort);
                // Every protocol needs its own port
                if (Lists.setOf(new Integer[]{airplayPort, dlnaPort, castPort}).size() != 3) {
                    // For example 7000, 7000, 8009 collapses to a set of two elements, so the save
                    // stops here.
                    activity.showStatus(R.string.advanced_settings_duplicate_port, true);
                    return NoResult.INSTANCE;
                }
                String url = StringUtils.trim(
                        ((EditText) activity.findViewById(R.id.input_browser_cast_signaling_url)).getText().toString())
                        .toString();
                String signalingUrl;
                // A blank URL is stored as an empty string; any other text must parse, and the
                // parsed value, not the typed text, is what gets saved.
                if (StringUtils.isBlank(url)) {
                    signalingUrl = "";
                } else {
                    SignalingUrl parsed = CertChainCleaner.parseSignalingUrl(url);
                    if (parsed == null) {
                        activity.showStatus(R.string.advanced_settings_invalid_browser_cast_url, true);
                        return NoResult.INSTANCE;
                    }
                    signalingUrl = parsed.value;
                }
                // A running receiver has to be restarted to pick up the new ports
                boolean restart = CastState.status != CastStatus.STOPPED;
                // The new settings are a copy of the loaded ones with the new PortConfig and
                // signaling URL, and they are saved before the restart call below.
                CastingSettings settings = CastingSettings.copy(activity.repository.loadSettings(), false, false, 0,
                        null, false, null, ports, signalingUrl, 255);
                activity.repository.saveSettings(settings);
                String deviceName = DeviceNames.normalize(name);
                if (deviceName != null) {
                    // The name goes into the identity preferences under "device_name"; apply()
                    // writes it asynchronously.
                    activity.identity.preferences.edit().putString("device_name", deviceName).apply();
                }
                AppLogger.info("AdvancedSettings",
                        "Receiver identity settings saved ports=" + airplayPort + "/" + dlnaPort + "/" + castPort);
                if (restart) {
                    ReceiverService.restart(activity);
                }
                // The status tells the user whether a restart was started along with the save.
                activity.showStatus(restart ? R.string.advanced_settings_saved_restarting
                        : R.string.advanced_settings_saved, false);
                return NoResult.INSTANCE;
            }
            case 1: {
                AdvancedSettingsActivity activity = (AdvancedSettingsActivity) this.target;
                TextView nameInput = (EditText) activity.findViewById(R.id.input_device_name);
                // Only the form fields are reset here; nothing is saved until the save case runs,
                // and the name comes from the current identity rather than a fixed value.
                nameInput.setText(activity.identity.deviceName());
                ((EditText) activity.findViewById(R.id.input_airplay_port)).setText("7000");
                ((EditText) activity.findViewById(R.id.input_dlna_port)).setText("49152");
                ((EditText) activity.findViewById(R.id.input_cast_port)).setText("8009");
                ((EditText) activity.findViewById(R.id.input_browser_cast_signaling_url))
                        .setText("wss://cast.example/ws");
                activity.showStatus(R.string.advanced_settings_defaults_ready, false);
                return NoResult.INSTANCE;
            }
            case 2:
                ((AdvancedSettingsActivity) this.target).finish();
                return NoResult.INSTANCE;
            case 3: {
                BrowserCastActivity activity = (BrowserCastActivity) this.target;
                activity.stopAndFinish();
                return NoResult.INSTANCE;
            }
            // Counts down the latch held as target by one.
            case 4:
                ((CountDownLatch) this.target).countDown();
                return NoResult.INSTANCE;
            case 5:
                return ((CredentialStore) this.target).load();
            case 6:
                return ((CommerceRepository) this.target).registerInstallation();
            case 7:
                return ((CredentialStore) this.target).load();
            case 8:
                ((CredentialStore) this.target).clear();
                return NoResult.INSTANCE;
            case 9:
                return ((CommerceRepository) this.target).registerInstallation();
            case 10:
                return ((CredentialStore) this.target).load();
            case 11:
                ((CredentialStore) this.target).clear();
                return NoResult.INSTANCE;
            case 12:
                return ((CommerceRepository) this.target).registerInstallation();
            case 13:
                return ((PlaybackController) this.target).getStatus();
            case 14:
                ((DlnaEventManager) this.target).requestDispatch();
                return NoResult.INSTANCE;
            case 15:
                ((HelpActivity) this.target).finish();
                return NoResult.INSTANCE;
            case 16: {
                LegalConsentActivity activity = (LegalConsentActivity) this.target;
                // Any Throwable from startActivity, such as no app being able to handle the view
                // intent, ends in a long toast instead of propagating.
                boolean failed = false;
                try {
                    Uri uri = Uri.parse("https://beian.miit.gov.cn/");
                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Throwable e) {
                    failed = true;
                }
                if (failed) {
                    Toast.makeText(activity, R.string.legal_app_filing_portal_open_failed, Toast.LENGTH_LONG).show();
                }
                return NoResult.INSTANCE;
            }
            case 17: {
                PurchaseActivity activity = (PurchaseActivity) this.target;
                // The invitation code is trimmed and upper-cased with Locale.US, so " ab12 "
                // becomes "AB12" whatever the device locale is.
                String code = StringUtils.trim(
                        ((EditText) activity.findViewById(R.id.trial_invitation_input)).getText().toString())
                        .toString();
                String normalized = code.toUpperCase(Locale.US);
                MultiTask action = new MultiTask(activity, normalized, 7);
                // The activity is marked busy before the task is queued; the MultiTask work runs
                // on the activity's executor, not on this thread.
                activity.setBusy(true);
                DispatchTask2 task = new DispatchTask2(action, activity, 10);
                activity.executor.execute(task);
                return NoResult.INSTANCE;
            }
            case 18: {
                PurchaseActivity activity = (PurchaseActivity) this.target;
                // onRestored is passed to the restore button listener and onDismissed to the
                // dialog's dismiss listener below.
                ActivityCallback onRestored = new ActivityCallback(3, activity);
                SimpleCallback onDismissed = new SimpleCallback(1);
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.dialog_recovery_code);
                // Touching outside the dialog does not cancel it.
                dialog.setCanceledOnTouchOutside(false);
                ((TextView) dialog.findViewById(R.id.recovery_dialog_title))
                        .setText(R.string.recovery_dialog_input_title);
                ((TextView) dialog.findViewById(R.id.recovery_dialog_message))
                        .setText(R.string.recovery_dialog_input_message);
                ((TextView) dialog.findViewById(R.id.recovery_dialog_code)).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.recovery_dialog_countdown)).setVisibility(View.GONE);
                EditText input = (EditText) dialog.findViewById(R.id.recovery_dialog_input);
                TextView feedback = (TextView) dialog.findViewById(R.id.recovery_dialog_feedback);
                TextView primary = (TextView) dialog.findViewById(R.id.recovery_dialog_primary);
                TextView secondary = (TextView) dialog.findViewById(R.id.recovery_dialog_secondary);
                primary.setText(R.string.recovery_dialog_restore);
                secondary.setText(R.string.recovery_dialog_cancel);
                // The restore listener gets the input, both buttons, the feedback view, the dialog
                // and onRestored; the secondary button only dismisses the dialog.
                primary.setOnClickListener(
                        new RestoreClickListener(activity, input, primary, feedback, onRestored, dialog, secondary));
                secondary.setOnClickListener(new DismissClickListener(dialog, 0));
                dialog.setOnDismissListener(new DismissListener(0, onDismissed));
                Utils.showDialog(activity, dialog);
                // Focus is requested after Utils.showDialog has been called.
                input.requestFocus();
                return NoResult.INSTANCE;
            }
            case 19:
                // This case and cases 25 and 26 do not use target.
                return PlaybackReadiness.evaluate();
            case 20: {
                ProtocolCoordinator coordinator = (ProtocolCoordinator) this.target;
                // Both Apple discovery registrations are closed when present; a null one is
                // skipped, so this also works when only one is registered.
                NsdRegistrar primary = coordinator.airplayDiscovery;
                if (primary != null) {
                    primary.close();
                }
                NsdRegistrar secondary = coordinator.raopDiscovery;
                if (secondary != null) {
                    secondary.close();
                }
                AppLogger.info("ProtocolCoordinator", "Apple discovery paused after rejected session");
                return NoResult.INSTANCE;
            }
            case 21:
                ((ProtocolCoordinator) this.target).restoreDiscovery();
                return NoResult.INSTANCE;
            case 22: {
                // Asks the mirroring sender for a new keyframe over the event channel
                MirrorStream stream = (MirrorStream) this.target;
                boolean sent = false;
                // Without a display UUID, or without an open socket, nothing is sent and false is
                // returned.
                if (!StringUtils.isBlank(stream.displayUuid)) {
                    Socket socket = (Socket) stream.activeSocket.get();
                    if (socket != null && !socket.isClosed()) {
                        String displayUuid = stream.displayUuid;
                        // CSeq comes from incrementing stream.sessionId, so each request carries
                        // the next number in sequence.
                        int cseq = stream.sessionId.incrementAndGet();
                        // The body is a binary plist whose type is forceKeyFrame and whose params
                        // hold the display uuid.
                        byte[] body = BinaryPlist.serialize(PlistBuilders.storeOf(
                                new KeyValue("type", PlistBuilders.stringOf("forceKeyFrame")),
                                new KeyValue("params", PlistBuilders.storeOf(new KeyValue("uuid", PlistBuilders.stringOf(displayUuid))))));
                        // Content-Length counts body bytes, and the blank line after CSeq ends the
                        // header before the body starts.
                        String header = "POST /command RTSP/1.0\r\nContent-Type: application/x-apple-binary-plist\r\n"
                                + "Content-Length: " + body.length + "\r\n"
                                + "CSeq: " + cseq + "\r\n\r\n";
                        // The header is encoded as ISO-8859-1 and joined with the plist into one
                        // buffer, so the whole message goes out in one write.
                        byte[] message = ByteArrays.concat(header.getBytes(TextCharsets.ISO_8859_1), body);
                        // The write holds stream.lock, so it cannot interleave with other writes
                        // made under the same lock.
                        synchronized (stream.lock) {
                            try {
                                OutputStream outputStream = socket.getOutputStream();
                                outputStream.write(message);
                                outputStream.flush();
                                AppLogger.info("MirrorStream", "Requested a fresh mirror keyframe over event channel");
                                sent = true;
                            } catch (Throwable e) {
                                AtomicReference activeSocket = stream.activeSocket;
                                // The socket is cleared from activeSocket only while the reference
                                // still holds it: a failed compareAndSet is retried while it is
                                // unchanged, and the loop stops if another socket was stored
                                // meanwhile.
                                while (!activeSocket.compareAndSet(socket, null) && activeSocket.get() == socket) {}
                                // The failed socket is also released from stream.clients before
                                // the warning is logged and false returned.
                                stream.clients.release(socket);
                                AppLogger.warn("MirrorStream",
                                        "Mirror keyframe event request failed: " + e.getClass().getSimpleName());
                                sent = false;
                            }
                        }
                    }
                }
                return sent;
            }
            case 23:
                return ((PlaybackController) this.target).getStatus();
            case 24:
                return ((PeerSelector) this.target).isOpen();
            case 25:
                return CastController.status();
            case 26: {
                SessionRegistry manager = SessionRegistry.INSTANCE;
                SessionInfo session = manager.currentSession();
                // Only Windows sessions are ended; remove runs the session's end callback, so the
                // release after it finds nothing left.
                if (session != null && session.protocol == CastProtocol.WINDOWS) {
                    String sessionId = session.sessionId;
                    SessionRegistry.INSTANCE.remove(sessionId);
                    manager.release(sessionId);
                }
                return NoResult.INSTANCE;
            }
            case 27:
                return ((PeerSelector) this.target).isOpen();
            case 28: {
                SettingsActivity activity = (SettingsActivity) this.target;
                // Opens the consent screen with settings_mode set to true.
                activity.startActivity(new Intent(activity, LegalConsentActivity.class).putExtra("settings_mode", true));
                return NoResult.INSTANCE;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) this.target;
                // The package: URI points both settings screens at this app.
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                boolean opened;
                try {
                    activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri));
                    opened = true;
                } catch (Throwable e) {
                    opened = false;
                }
                // Fall back to the app details screen
                if (!opened) {
                    try {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
                    } catch (Throwable e) {
                        AppLogger.error("Settings", "Unable to open overlay permission settings", e);
                    }
                }
                return NoResult.INSTANCE;
            }
        }
    }
}
