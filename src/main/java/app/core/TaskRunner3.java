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

/**
 * Runnable that dispatches on taskType. The target must be the type the chosen case casts it to,
 * or run throws ClassCastException. Cases 1 and 4 repost themselves on the activity handler, and
 * the default case drains a TaskQueue.
 */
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
                // The refresh check and the next scheduleRefresh run only when checkEntitlement
                // returns true; otherwise this chain of ticks stops here.
                if (activity.checkEntitlement()) {
                    BrowserCastActivity activity2 = (BrowserCastActivity) this.target;
                    if (!activity2.destroyed && !activity2.redirecting) {
                        long now = System.currentTimeMillis();
                        long elapsed = SystemClock.elapsedRealtime();
                        LicenseInfo oldEntitlement = null;
                        // The snapshot is read under AvSyncState.LOCK, and only the value copied
                        // out is used after the lock is released.
                        synchronized (AvSyncState.LOCK) {
                            Header snapshot = AvSyncState.lookup(now, elapsed);
                            if (snapshot != null) {
                                oldEntitlement = (LicenseInfo) snapshot.value;
                            }
                        }
                        // compareAndSet lets only one refresh task be queued; while refreshing
                        // stays true, later ticks skip submitting another.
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
                // A request that is no longer pending closes the screen instead of showing a
                // countdown.
                if (pending == null) {
                    activity.finish();
                    return;
                }
                // Example: 1500 ms left gives (1500 + 999) / 1000 = 2. With 1 ms left the screen
                // still shows 1, so only an expired request reaches 0.
                long now = SystemClock.elapsedRealtime();
                // Round the remaining time up to whole seconds, never below zero
                long secondsLeft = MapBuilder.coerceAtLeast((pending.expiresAtMs - now + 999) / 1000, 0);
                ((TextView) activity.findViewById(R.id.approval_countdown)).setText(activity.getString(R.string.casting_approval_countdown, secondsLeft));
                // At zero the request is dismissed and the countdown is not reposted; otherwise
                // this runnable ticks again in one second.
                if (secondsLeft == 0) {
                    activity.dismissRequest();
                    return;
                } else {
                    activity.handler.postDelayed(this, 1000);
                    return;
                }
            }
            case 2: {
                // State 1 cancels a running animation before fading out. State 2 fades from where
                // it stands. Any other state leaves the animator alone.
                AnimationHolder holder = (AnimationHolder) this.target;
                int animateUnchange = holder.animationState;
                ValueAnimator animator = holder.showHideAnimator;
                if (animateUnchange == 1) {
                    animator.cancel();
                } else if (animateUnchange != 2) {
                    return;
                }
                // Setting state 3 first means a repeated run returns early instead of restarting
                // the fade.
                holder.animationState = 3;
                // The fade starts from the current animated value, so an interrupted show
                // continues down to 0 instead of jumping.
                animator.setFloatValues((Float) animator.getAnimatedValue(), 0.0f);
                animator.setDuration(500L);
                animator.start();
                return;
            }
            case 3: {
                Refreshable refreshable = (Refreshable) this.target;
                refreshable.refresh();
                return;
            }
            case 4: {
                MediaPlaybackActivity activity = (MediaPlaybackActivity) this.target;
                PlaybackEngine controller = activity.player;
                // Without a player the UI is left untouched, but polling still continues every 500
                // ms.
                if (controller != null) {
                    long durationMs = MediaPlaybackActivity.sanitizeDuration(controller.getDuration());
                    long positionMs = MapBuilder.coerceAtLeast(controller.getCurrentPosition(), 0);
                    // startPositionMs records the player's real position, even when a pending seek
                    // overrides what the progress display shows.
                    activity.startPositionMs = positionMs;
                    activity.logEvent(new PlaybackProgress(durationMs, positionMs));
                    // A pending user seek wins over a pending status seek, and either wins over
                    // the player position for the progress display.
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
                if (!receiverService.destroyed) {
                    now = System.currentTimeMillis();
                    elapsed = SystemClock.elapsedRealtime();
                    current = null;
                    synchronized (AvSyncState.LOCK) {
                        Header snapshot = AvSyncState.lookup(now, elapsed);
                        if (snapshot != null) {
                            current = (LicenseInfo) snapshot.value;
                        }
                    }
                    // compareAndSet on stopRequested makes sure the task is submitted only once
                    // while the flag stays set.
                    if (receiverService.leaseTracker.shouldRefresh(now, current) && receiverService.stopRequested.compareAndSet(false, true)) {
                        receiverService.workExecutor.execute(new TaskRunner2(25, receiverService));
                    }
                }
                ReceiverService receiverService2 = (ReceiverService) this.target;
                Throwable failure = null;
                // Any failure of recheckAccess is caught and logged, so the reschedule below still
                // runs.
                try {
                    receiverService2.recheckAccess();
                } catch (Throwable e) {
                    failure = e;
                }
                if (failure != null) {
                    AppLogger.logException("ReceiverService", "Receiver access recheck failed", failure);
                }
                // Rechecks stop for good once the service is destroyed or has no
                // protocolCoordinator.
                if (!((ReceiverService) this.target).destroyed && ((ReceiverService) this.target).protocolCoordinator != null) {
                    ((ReceiverService) this.target).scheduleRecheck();
                    return;
                }
                return;
            }
            case 6: {
                // Starts all batched item animations in order: removals now, changes and moves
                // after the removals, and additions after everything else.
                RecyclerView recyclerView = (RecyclerView) this.target;
                ItemAnimatorBase itemAnimatorBase = recyclerView.mItemAnimator;
                if (itemAnimatorBase != null) {
                    PendingItemAnimator itemAnimator = (PendingItemAnimator) itemAnimatorBase;
                    boolean removalsPending = !itemAnimator.pendingRemovals.isEmpty();
                    boolean changesPending = !itemAnimator.pendingChanges.isEmpty();
                    boolean movesPending = !itemAnimator.pendingMoves.isEmpty();
                    boolean additionsPending = !itemAnimator.pendingAdditions.isEmpty();
                    if (removalsPending || changesPending || additionsPending || movesPending) {
                        // Removal fades start at once, and each holder is tracked in
                        // removeAnimations while it fades.
                        Iterator<ItemHolder> it = itemAnimator.pendingRemovals.iterator();
                        while (it.hasNext()) {
                            ItemHolder holder = it.next();
                            View view = holder.itemView;
                            ViewPropertyAnimator animation = view.animate();
                            itemAnimator.removeAnimations.add(holder);
                            animation.setDuration(itemAnimator.removeDuration).alpha(0.0f).setListener(new AnimatorEndListener(itemAnimator, holder, animation, view)).start();
                        }
                        itemAnimator.pendingRemovals.clear();
                        if (changesPending) {
                            // Each batch is copied out before its pending list is cleared, so
                            // items queued later don't join a batch already dispatched.
                            ArrayList<ChangeHolder> changes = new ArrayList<>();
                            changes.addAll(itemAnimator.pendingChanges);
                            itemAnimator.changesList.add(changes);
                            itemAnimator.pendingChanges.clear();
                            DispatchRunnable changer = new DispatchRunnable(itemAnimator, changes, 0);
                            // While removals run, changes wait removeDuration so they start after
                            // the fade-out.
                            if (removalsPending) {
                                View view2 = changes.get(0).holder.itemView;
                                Field field = ViewAccessibilityCompat.cachedField;
                                ViewPostCompat.postOnAnimationDelayed(view2, changer, itemAnimator.removeDuration);
                            } else {
                                changer.run();
                            }
                        }
                        if (movesPending) {
                            ArrayList<RemoveHolder> moves = new ArrayList<>();
                            moves.addAll(itemAnimator.pendingMoves);
                            itemAnimator.movesList.add(moves);
                            itemAnimator.pendingMoves.clear();
                            DispatchRunnable mover = new DispatchRunnable(itemAnimator, moves, 1);
                            if (removalsPending) {
                                View view3 = moves.get(0).holder.itemView;
                                Field field2 = ViewAccessibilityCompat.cachedField;
                                ViewPostCompat.postOnAnimationDelayed(view3, mover, itemAnimator.removeDuration);
                            } else {
                                mover.run();
                            }
                        }
                        if (additionsPending) {
                            ArrayList<ItemHolder> additions = new ArrayList<>();
                            additions.addAll(itemAnimator.pendingAdditions);
                            itemAnimator.additionsList.add(additions);
                            itemAnimator.pendingAdditions.clear();
                            DispatchRunnable adder = new DispatchRunnable(itemAnimator, additions, 2);
                            // Example: removeDuration 120, changeDuration 250 and moveDuration 250
                            // give a delay of 120 + max(250, 250) = 370 ms. Changes and moves
                            // overlap, so only the longer one counts.
                            if (removalsPending || changesPending || movesPending) {
                                long removalDelay = removalsPending ? itemAnimator.removeDuration : 0;
                                long moveDelay = movesPending ? itemAnimator.moveDuration : 0;
                                long maxDelay = Math.max(changesPending ? itemAnimator.changeDuration : 0, moveDelay);
                                View view4 = additions.get(0).itemView;
                                Field field3 = ViewAccessibilityCompat.cachedField;
                                ViewPostCompat.postOnAnimationDelayed(view4, adder, removalDelay + maxDelay);
                            } else {
                                adder.run();
                            }
                        }
                    }
                }
                // This flag is cleared even when nothing was pending, so a later pass can post
                // this runner again.
                recyclerView.mPostedAnimatorRunner = false;
                return;
            }
            case 7: {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) this.target;
                manager.checkForGaps();
                return;
            }
            default: {
                // Runs queued tasks until nextTask returns null. Only the dequeue holds the
                // queue's lock, so tasks run without it.
                while (true) {
                    TaskQueue taskQueue = (TaskQueue) this.target;
                    QueuedTask task;
                    synchronized (taskQueue) {
                        task = taskQueue.nextTask();
                    }
                    if (task == null) {
                        return;
                    }
                    TaskTimer timer = task.timer;
                    TaskQueue cancelableQueue = (TaskQueue) this.target;
                    boolean loggable = TaskQueue.logger.isLoggable(Level.FINE);
                    // start is read only when loggable is true, so the -1 never ends up in a
                    // logged duration.
                    long start = -1;
                    if (loggable) {
                        SecureDataSource secureRandom = timer.runner.source;
                        start = System.nanoTime();
                        TaskLog.log(task, timer, "starting");
                    }
                    try {
                        TaskQueue.runTask(cancelableQueue, task);
                    } catch (Throwable th) {
                        try {
                            // Keep the queue draining on a fresh thread before propagating the failure
                            ((ThreadPoolExecutor) cancelableQueue.backend.executor).execute(this);
                            throw th;
                        } finally {
                            if (loggable) {
                                SecureDataSource secureRandom3 = timer.runner.source;
                                long logElapsed = System.nanoTime() - start;
                                String logMessage = TaskLog.formatDuration(logElapsed);
                                TaskLog.log(task, timer, "failed a run in ".concat(logMessage));
                            }
                        }
                    }
                    if (loggable) {
                        SecureDataSource secureRandom2 = timer.runner.source;
                        long logElapsed = System.nanoTime() - start;
                        String logMessage = TaskLog.formatDuration(logElapsed);
                        TaskLog.log(task, timer, "finished run in ".concat(logMessage));
                    }
                }
            }
        }
    }
}
