/*
 * A single Runnable whose taskType selects a periodic job for target. Type 0 refreshes
 * browser-cast entitlement, 1 ticks the casting-approval countdown, 4 reports media playback
 * progress and 5 rechecks receiver access. Cases 1 and 4 repost this same instance on the
 * activity's handler, while 0 and 5 call the target's own scheduling method. Any other taskType
 * does nothing. The target must be the type its case casts to, or run() throws ClassCastException.
 */
package app.core;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.approval.CastingApprovalActivity;
import com.ralsatro.receiver.service.ReceiverService;
import com.ralsatro.receiver.ui.BrowserCastActivity;
import com.ralsatro.receiver.ui.MediaPlaybackActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public final class TaskRunner3 implements Runnable {
    public final int taskType;
    public final Object target;

    public TaskRunner3(int type, Object target) {
        this.taskType = type;
        this.target = target;
    }

    @Override public final void run() {
        switch (this.taskType) {
            case 0: {
                BrowserCastActivity activity = (BrowserCastActivity) this.target;
                int entitlement = BrowserCastActivity.INITIAL_STATE;
                // If the entitlement check fails, nothing else runs, including scheduleRefresh, so
                // the refresh cycle ends here.
                if (activity.checkEntitlement()) {
                    BrowserCastActivity activity2 = (BrowserCastActivity) this.target;
                    // A destroyed or redirecting activity skips the refresh, but scheduleRefresh
                    // below is still called.
                    if (!activity2.destroyed && !activity2.redirecting) {
                        long now = System.currentTimeMillis();
                        long elapsed = SystemClock.elapsedRealtime();
                        LicenseInfo oldEntitlement = null;
                        // The lease snapshot is read under CastNetUtils.legalLock. A null snapshot
                        // leaves oldEntitlement null, and that null is passed to shouldRefresh as
                        // is.
                        synchronized (CastNetUtils.legalLock) {
                            kotlin.Pair snapshot = CastNetUtils.resolveLeaseTime(now, elapsed);
                            if (snapshot != null) {
                                oldEntitlement = (LicenseInfo) snapshot.getFirst();
                            }
                        }
                        // compareAndSet on refreshing lets only one refresh task be queued while
                        // the flag stays true. This code never clears the flag.
                        if (activity2.accessTracker.shouldRefresh(now, oldEntitlement) && activity2.refreshing.compareAndSet(false, true)) {
                            activity2.entitlementRefreshExecutor.execute(new BrowserCastTask(activity2, 0));
                        }
                    }
                    ((BrowserCastActivity) this.target).scheduleRefresh();
                    return;
                }
                return;
            }
            case 1: {
                CastingApprovalActivity activity = (CastingApprovalActivity) this.target;
                ApprovalStore approvalStore = ApprovalStore.INSTANCE;
                ApprovalRequest pending = approvalStore.findPending(activity.requestKey);
                // With no pending request for the key, the activity finishes and the countdown is
                // not posted again.
                if (pending == null) {
                    activity.finish();
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Round the remaining time up to whole seconds, never below zero
                long secondsLeft = MapBuilder.coerceAtLeast((pending.expiresAtMs - now + 999) / 1000, 0);
                ((TextView) activity.findViewById(R.id.approval_countdown)).setText(activity.getString(R.string.casting_approval_countdown, secondsLeft));
                // Reaching zero dismisses the request instead of posting another tick. For
                // example, 1 ms left gives (1 + 999) / 1000 = 1, so dismissal waits for a later
                // tick.
                if (secondsLeft == 0) {
                    activity.dismissRequest();
                    return;
                } else {
                    // Reposting this same runnable repeats the countdown once a second.
                    activity.handler.postDelayed(this, 1000);
                    return;
                }
            }
            case 4: {
                MediaPlaybackActivity activity = (MediaPlaybackActivity) this.target;
                androidx.media3.common.Player controller = activity.player;
                // Without a player no progress is reported, but the 500 ms tick below still goes
                // on.
                if (controller != null) {
                    long durationMs = MediaPlaybackActivity.sanitizeDuration(controller.getDuration());
                    long positionMs = MapBuilder.coerceAtLeast(controller.getCurrentPosition(), 0);
                    // The clamped real position is stored and reported before any pending seek
                    // replaces the displayed value.
                    activity.startPositionMs = positionMs;
                    activity.reportEvent(new PlaybackProgress(durationMs, positionMs));
                    // For display only, pendingSeekMs wins, then pendingStatusSeekMs, then the
                    // player position. For example, a pending seek of 30000 shows 30000 while the
                    // player is at 12000.
                    Long position = activity.pendingSeekMs;
                    if (position == null) {
                        position = activity.pendingStatusSeekMs;
                    }
                    if (position != null) {
                        positionMs = position.longValue();
                    }
                    activity.updateProgress(positionMs, durationMs);
                }
                activity.handler.postDelayed(this, 500);
                return;
            }
            case 5: {
                ReceiverService receiverService = (ReceiverService) this.target;
                long now;
                long elapsed;
                LicenseInfo current;
                // After the service is destroyed the lease check is skipped, but
                // recheckEntitlement below still runs.
                if (!receiverService.destroyed) {
                    now = System.currentTimeMillis();
                    elapsed = SystemClock.elapsedRealtime();
                    current = null;
                    synchronized (CastNetUtils.legalLock) {
                        kotlin.Pair snapshot = CastNetUtils.resolveLeaseTime(now, elapsed);
                        if (snapshot != null) {
                            current = (LicenseInfo) snapshot.getFirst();
                        }
                    }
                    // compareAndSet on stopRequested queues the type-25 TaskRunner2 job at most
                    // once while the flag stays true.
                    if (receiverService.leaseTracker.shouldRefresh(now, current) && receiverService.stopRequested.compareAndSet(false, true)) {
                        receiverService.workExecutor.execute(new TaskRunner2(25, receiverService));
                    }
                }
                ReceiverService receiverService2 = (ReceiverService) this.target;
                Throwable failure = null;
                // Any Throwable from recheckEntitlement is caught and logged, so the rescheduling
                // check below still runs.
                try {
                    receiverService2.recheckEntitlement();
                } catch (Throwable e) {
                    failure = e;
                }
                if (failure != null) {
                    AppLogger.logException("ReceiverService", "Receiver access recheck failed", failure);
                }
                // The recheck loop only continues while the service is not destroyed and
                // protocolCoordinator is non-null.
                if (!((ReceiverService) this.target).destroyed && ((ReceiverService) this.target).protocolCoordinator != null) {
                    ((ReceiverService) this.target).scheduleRecheck();
                    return;
                }
                return;
            }
        }
    }
}
