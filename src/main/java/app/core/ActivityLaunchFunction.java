/*
 * Routes a stored string to one kind of receiver screen when invoked. The int type chosen at
 * construction picks the branch: web cast (0), image display (1), screen mirroring (2), or, for
 * any other value, the Windows stream screen. Each branch first cancels the service notification.
 * It then reads the current activity from that screen's holder and posts a task carrying the
 * string to the holder's main handler, so the screen work runs on that handler's thread. The
 * invoke argument is ignored, and every branch returns VoidResult.INSTANCE.
 */
package app.core;

import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.CastWebActivity;
import com.ralsatro.receiver.ui.ImageDisplayActivity;
import com.ralsatro.receiver.ui.ScreenMirrorActivity;
import com.ralsatro.receiver.ui.WindowsStreamActivity;
import kotlin.jvm.functions.Function1;

public final class ActivityLaunchFunction implements Function1 {
    /**
     * Selects the branch in invoke. Only 0, 1 and 2 are matched explicitly; every other value
     * falls to the default branch.
     */
    public final int type;
    public final ReceiverService service;
    /**
     * Passed unchanged to the posted task; in the mirroring branch it is also compared with the
     * current session key.
     */
    public final String string;

    public ActivityLaunchFunction(ReceiverService receiverService, String str, int type) {
        this.type = type;
        this.service = receiverService;
        this.string = str;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0: {
                ReceiverService receiverService = this.service;
                String str = this.string;
                PlaybackLauncher.cancelNotification(receiverService);
                // The activity is read when invoke runs, not at construction, so the task gets
                // whatever the holder holds at that moment.
                CastWebActivity activity = (CastWebActivity) CastWebHolder.activityRef.get();
                CastWebHolder.mainHandler.post(new DispatchTask3(activity, str, 7));
                return VoidResult.INSTANCE;
            }
            case 1: {
                ReceiverService receiverService2 = this.service;
                String str2 = this.string;
                PlaybackLauncher.cancelNotification(receiverService2);
                ImageDisplayActivity activity = (ImageDisplayActivity) ImageDisplayHolder.activityRef.get();
                ImageDisplayHolder.mainHandler.post(new DispatchTask3(activity, str2, 21));
                return VoidResult.INSTANCE;
            }
            case 2: {
                ReceiverService receiverService3 = this.service;
                String str3 = this.string;
                PlaybackLauncher.cancelNotification(receiverService3);
                // The session key is cleared only when it matches this string, so a call for an
                // older session leaves a newer session's key in place.
                if (MediaUtil.objectsEqual(MirrorPlayback.sessionKey, str3)) {
                    MirrorPlayback.sessionKey = null;
                }
                // Config, codec config and the last frame timestamp are reset before the decode
                // task is queued; Long.MIN_VALUE puts the last timestamp below any real one.
                MirrorPlayback.config = null;
                MirrorPlayback.codecConfig = null;
                MirrorPlayback.frameSink.lastTimestampUs = Long.MIN_VALUE;
                CastNetUtils.INSTANCE.clearAllState();
                // Queued on the decode executor rather than run here, so it runs on that
                // executor's thread after the state above is already reset.
                MirrorPlayback.decodeExecutor.execute(new ExecutorTask(2));
                ScreenMirrorActivity activity = (ScreenMirrorActivity) MirrorPlayback.surfaceRef.get();
                MirrorPlayback.mainHandler.post(new DispatchTask2(activity, str3, 5));
                return VoidResult.INSTANCE;
            }
            default: {
                ReceiverService receiverService4 = this.service;
                String str4 = this.string;
                PlaybackLauncher.cancelNotification(receiverService4);
                WindowsStreamActivity activity = (WindowsStreamActivity) ActivityHolder.activityRef.get();
                ActivityHolder.mainHandler.post(new StreamWorker(activity, str4, 2));
                return VoidResult.INSTANCE;
            }
        }
    }
}
