/*
 * Shows a full-screen mirroring view for a session ID passed in the launching intent, and finishes
 * at once if that session is not active in SessionRegistry. The SurfaceView's Surface is published
 * to the static MirrorPlayback state, and attach or detach work is queued on its decode executor.
 * The view is letterboxed to the known video size, and the display mode follows the stream's frame
 * rate. Remote keys adjust the AV sync offset or toggle low-latency mode, saving each change
 * through PreferencesStore. On destroy, the session, the display listener and the activity's weak
 * reference in MirrorPlayback are released.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatro.receiver.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.core.AppLogger;
import app.core.CallbackFunction;
import app.core.CastingSettings;
import app.core.DialogButton;
import app.core.DialogFocus;
import app.core.CastNetUtils;
import app.core.DisplayModeInfo;
import app.core.DisplayRefreshListener;
import app.core.ExecutorTask;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import app.core.LayoutChangeListener;
import app.core.LayoutRunnable;
import app.core.LazyHolder;
import kotlin.sequences.SequencesKt;
import app.core.Lists;
import java.util.Iterator;
import kotlin.jvm.functions.Function1;
import app.core.MathUtil;
import app.core.MirrorPlayback;
import app.core.PreferencesStore;
import app.core.ScreenMirrorAction;
import app.core.SessionRegistry;
import app.core.SurfaceSize;
import app.core.ValueSupplier;

/**
 * Full-screen mirroring surface.
 */
public final class ScreenMirrorActivity extends Activity implements SurfaceHolder.Callback {
  public FrameLayout rootLayout;
  public SurfaceView surfaceView;
  public TextView waitingView;
  public String sessionId;
  /**
   * Source video size; both are null until known and are cleared on a new session, so
   * updateSurfaceSize falls back to filling the root layout.
   */
  public Integer videoWidth;
  public Integer videoHeight;

  /**
   * Set while a center/Enter long-press that toggled low-latency mode is held, so the rest of that
   * press (auto-repeats and the matching ACTION_UP) is consumed.
   */
  public boolean longPressActive;

  /**
   * Kept so a second Back press while the exit dialog is showing does not open another one.
   */
  public Dialog exitDialog;

  public final LazyHolder displayManagerProvider;
  public final DisplayRefreshListener displayListener;

  public ScreenMirrorActivity() {
    ScreenMirrorAction manager = new ScreenMirrorAction(this, 0);
    displayManagerProvider = new LazyHolder(manager);
    displayListener = new DisplayRefreshListener(this);
  }

  /**
   * The mask bits override the arguments: bit 1 forces deltaMs to 0 and bit 2 forces
   * resetToAutomatic to false. For example, with a saved offset of 40 ms, D-pad right requests 60
   * ms. The value returned by MirrorPlayback is what gets stored and reported, so the toast shows
   * the offset actually in effect.
   */
  public static void adjustSyncOffset(ScreenMirrorActivity activity, int deltaMs, boolean resetToAutomatic, int defaultsMask) {
    int deltaMs2 = (defaultsMask & 1) != 0 ? 0 : deltaMs;
    boolean resetToAutomatic2 = (defaultsMask & 2) != 0 ? false : resetToAutomatic;
    PreferencesStore settingsStore = new PreferencesStore(activity, 2);
    CastingSettings settings = settingsStore.getSettings();
    int requested = resetToAutomatic2 ? 0 : settings.syncOffsetMs + deltaMs2;
    int applied = MirrorPlayback.setAvSyncOffset(requested);
    settingsStore.setSettings(CastingSettings.copy(settings, false, false, applied, null, false, null, null, null, 999));
    // Any manual sync adjustment leaves low-latency mode.
    MirrorPlayback.setLowLatency(false);
    // A positive offset is reported as a video delay, a negative one as an advance of its
    // magnitude (-20 shows 20), and zero as automatic.
    String message = applied > 0 ? activity.getString(R.string.mirror_sync_video_delay, Integer.valueOf(applied)) : applied < 0 ? activity.getString(R.string.mirror_sync_video_advance, Integer.valueOf(-applied)) : activity.getString(R.string.mirror_sync_automatic);
    Toast.makeText(activity, message, 0).show();
  }

  /**
   * Only ever asks for a faster mode than the current one. With a 60 Hz mode and a 30 Hz source,
   * 30 <= 60.75, so nothing changes.
   */
  public final void applyRefreshRate(float hz) {
    Display display = this.getWindowManager().getDefaultDisplay();
    Display.Mode current = display.getMode();
    DisplayModeInfo currentInfo = new DisplayModeInfo(current.getRefreshRate(), current.getModeId(), current.getPhysicalWidth(), current.getPhysicalHeight());
    Display.Mode[] supportedModes = display.getSupportedModes();
    ArrayList<DisplayModeInfo> modes = new ArrayList<>(supportedModes.length);
    for (Display.Mode mode : supportedModes) {
      modes.add(new DisplayModeInfo(mode.getRefreshRate(), mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight()));
    }
    // Only a finite source frame rate between 20 and 120 Hz that is above the current mode's
    // refresh rate (plus a small tolerance) may switch modes.
    DisplayModeInfo candidate = null;
    if (!Float.isInfinite(hz) && !Float.isNaN(hz) && 20.0F <= hz && hz <= 120.0F) {
      float currentRate = currentInfo.refreshRate;
      // Example: at 60 Hz with a 120 Hz source, a filtered 119.88 Hz mode is 0.12 away (<= 0.75),
      // and it improves the distance by 59.88 (>= 1), so it is requested.
      if (!(hz <= currentRate + 0.75F)) {
        float currentDistance = Math.abs(currentRate - hz);
        // Pick the filtered supported mode whose refresh rate is closest to the source rate.
        Sequence modeSequence = CollectionsKt.asSequence(modes);
        Sequence filtered = SequencesKt.filter(modeSequence, (Function1) new CallbackFunction(4, currentInfo));
        Iterator iterator = filtered.iterator();
        Object closest;
        if (!iterator.hasNext()) {
          closest = null;
        } else {
          closest = iterator.next();
          if (iterator.hasNext()) {
            float closestDistance = Math.abs(((DisplayModeInfo) closest).refreshRate - hz);
            do {
              Object next = iterator.next();
              float distance = Math.abs(((DisplayModeInfo) next).refreshRate - hz);
              // The comparison is strict, so on a tie the earliest mode in the supported list
              // wins.
              if (Float.compare(closestDistance, distance) > 0) {
                closest = next;
                closestDistance = distance;
              }
            } while (iterator.hasNext());
          }
        }
        DisplayModeInfo closestMode = (DisplayModeInfo) closest;
        if (closestMode != null) {
          float closestDistance = Math.abs(closestMode.refreshRate - hz);
          // Switch only if the closest mode is near the source rate and clearly better than now.
          if (closestDistance <= 0.75F && currentDistance - closestDistance >= 1.0F) {
            candidate = closestMode;
          }
        }
      }
    }
    if (candidate == null) {
      return;
    }
    WindowManager.LayoutParams params = this.getWindow().getAttributes();
    int modeId = candidate.modeId;
    // Returning when the preferred mode is already set avoids a redundant setAttributes call and a
    // repeated log line.
    if (params.preferredDisplayModeId == modeId) {
      return;
    }
    params.preferredDisplayModeId = modeId;
    this.getWindow().setAttributes(params);
    AppLogger.log("ScreenMirror",
        "Requested display mode id=" + modeId + " " + candidate.width + "x" + candidate.height + " refreshRateHz=" + candidate.refreshRate
        + " sourceFrameRateHz=" + hz);
  }

  public final void toggleLowLatency() {
    boolean wasLowLatency = MirrorPlayback.lowLatency;
    boolean nextLowLatency = !wasLowLatency;
    PreferencesStore settingsStore = new PreferencesStore(this, 2);
    settingsStore.setSettings(CastingSettings.copy(settingsStore.getSettings(), false, nextLowLatency, 0, null, false, null, null, null, 1015));
    MirrorPlayback.setLowLatency(nextLowLatency);
    String message = this.getString(nextLowLatency ? R.string.mirror_low_latency_enabled : R.string.mirror_av_sync_enabled);
    Toast.makeText(this, message, 1).show();
  }

  /**
   * Does nothing until the root has been laid out with a positive size, since the fit is computed
   * from the root's dimensions.
   */
  public final void updateSurfaceSize() {
    FrameLayout root = this.rootLayout;
    if (root != null) {
      if (root.getWidth() > 0) {
        if (root.getHeight() > 0) {
          Integer width = this.videoWidth;
          Integer height = this.videoHeight;
          SurfaceSize size;
          if (width != null && height != null) {
            int rootWidth = this.rootLayout.getWidth();
            int rootHeight = this.rootLayout.getHeight();
            int sourceWidth = width;
            int sourceHeight = height;
            if (rootWidth > 0 && rootHeight > 0 && sourceWidth > 0 && sourceHeight > 0) {
              // Letterbox the source's aspect ratio inside the root layout.
              double rootWidthD = rootWidth;
              double rootHeightD = rootHeight;
              double sourceRatio = (double) sourceWidth / sourceHeight;
              // A source wider than the root fills the width. Example: 1280x720 in a 1920x1200
              // root gives ratio 1.78 > 1.6, so the height is 1920/1.78 = 1080 and the surface is
              // 1920x1080.
              if (sourceRatio > rootWidthD / rootHeightD) {
                int fittedHeight = MathUtil.roundToInt(rootWidthD / sourceRatio);
                // Clamped to at least 1 pixel so an extreme aspect ratio never yields a zero-sized
                // surface.
                size = new SurfaceSize(rootWidth, fittedHeight >= 1 ? fittedHeight : 1);
              } else {
                int fittedWidth = MathUtil.roundToInt(rootHeightD * sourceRatio);
                size = new SurfaceSize(fittedWidth >= 1 ? fittedWidth : 1, rootHeight);
              }
            } else {
              // A zero or negative video dimension falls back to the full root size, with each
              // side at least 1.
              size = new SurfaceSize(rootWidth < 1 ? 1 : rootWidth, rootHeight < 1 ? 1 : rootHeight);
            }
          } else {
            size = new SurfaceSize(this.rootLayout.getWidth(), this.rootLayout.getHeight());
          }
          View surfaceView = this.surfaceView;
          ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
          FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
          // Skipping unchanged sizes avoids setting layout params again, which would request
          // another layout pass.
          if (layoutParams2 != null && layoutParams2.width == size.width && layoutParams2.height == size.height) {
            return;
          }
          FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(size.width, size.height);
          // Gravity 17 is CENTER, so the letterboxed surface sits centered on the black root.
          layoutParams3.gravity = 17;
          this.surfaceView.setLayoutParams(layoutParams3);
          return;
        }
      }
    }
  }

  /**
   * Remote-control bindings: D-pad left/right/down adjust the AV sync offset, Menu and Settings
   * toggle low-latency mode, and a long-press of center/Enter toggles it as well.
   */
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    // D-pad keys act only on the first ACTION_DOWN, so holding a key does not repeat the 20 ms
    // steps.
    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
      switch (event.getKeyCode()) {
        case 20:
          // D-pad down: back to automatic sync.
          adjustSyncOffset(this, 0, true, 1);
          return true;
        case 21:
          // D-pad left: shift the sync offset by -20 ms.
          adjustSyncOffset(this, -20, false, 2);
          return true;
        case 22:
          // D-pad right: shift the sync offset by +20 ms.
          adjustSyncOffset(this, 20, false, 2);
          return true;
        default: break;
      }
    }
    if (event.getKeyCode() != 82 && event.getKeyCode() != 176) {
      // Short center/Enter presses fall through to super. Only a press reported as a long press
      // toggles the mode, and only once per hold.
      if (event.getKeyCode() == 23 || event.getKeyCode() == 66) {
        if (event.getAction() == 0 && event.isLongPress() && !this.longPressActive) {
          this.longPressActive = true;
          this.toggleLowLatency();
          return true;
        }
        if (this.longPressActive) {
          // The flag is cleared on ACTION_UP (1), so the next long press can toggle again.
          if (event.getAction() == 1) {
            this.longPressActive = false;
          }
          return true;
        }
      }
      return super.dispatchKeyEvent(event);
    }
    // Menu and Settings keys toggle low-latency mode on the first press.
    if (event.getAction() == 0 && event.getRepeatCount() == 0) {
      this.toggleLowLatency();
    }
    return true;
  }

  @Override
  public final void onBackPressed() {
    Dialog it = this.exitDialog;
    if (it != null && it.isShowing()) {
      return;
    }
    // The continue button takes initial focus (SECONDARY), so an accidental confirm on the remote
    // does not end mirroring.
    this.exitDialog = CastNetUtils.showChoiceDialog(this, R.string.mirror_exit_title, R.string.mirror_exit_message, new DialogButton(R.string.mirror_exit_confirm, new ScreenMirrorAction(this, 1)), new DialogButton(R.string.mirror_exit_continue, new ValueSupplier(13)), null, DialogFocus.SECONDARY, new ScreenMirrorAction(this, 2));
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keep the screen on while mirroring.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    SurfaceView it = new SurfaceView(this);
    it.getHolder().addCallback(this);
    this.surfaceView = it;
    TextView it2 = new TextView(this);
    it2.setText(this.getString(R.string.mirror_waiting));
    it2.setBackgroundColor(Color.BLACK);
    it2.setTextColor(-1);
    it2.setTextSize(20.0f);
    it2.setGravity(17);
    this.waitingView = it2;
    FrameLayout it3 = new FrameLayout(this);
    it3.setBackgroundColor(Color.BLACK);
    // The waiting text is added after the surface, so it stacks above it and covers the surface
    // with a black background until it is hidden.
    it3.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
    it3.addView(this.waitingView, new FrameLayout.LayoutParams(-1, -1));
    it3.addOnLayoutChangeListener(new LayoutChangeListener(it3, this));
    this.rootLayout = it3;
    setContentView(it3);
    ((DisplayManager) this.displayManagerProvider.getValue()).registerDisplayListener(this.displayListener, null);
    // Published before the session check; onDestroy clears it only if it still points to this
    // activity.
    MirrorPlayback.surfaceRef = new WeakReference<>(this);
    // A frame rate already known to MirrorPlayback is applied immediately, not left waiting for
    // the next update.
    Number hz = MirrorPlayback.frameRate;
    if (hz != null) {
      this.applyRefreshRate(hz.floatValue());
    }
    String extra = this.getIntent().getStringExtra("mirror_session_id");
    // A missing session, or one that is no longer the current session, finishes the activity with
    // sessionId left null, so onDestroy releases nothing.
    if (extra == null || !SessionRegistry.INSTANCE.isActive(extra)) {
      this.finish();
      return;
    }
    this.sessionId = extra;
    // These are the system UI flags for immersive full screen with hidden navigation and status
    // bars. They are set only once a valid session is accepted.
    this.getWindow().getDecorView().setSystemUiVisibility(5894);
  }

  @Override
  public final void onDestroy() {
    ((DisplayManager) this.displayManagerProvider.getValue()).unregisterDisplayListener(this.displayListener);
    // The identity check keeps a newer mirroring activity's reference from being cleared by an
    // older one being destroyed.
    if (MirrorPlayback.surfaceRef.get() == this) {
      MirrorPlayback.surfaceRef.clear();
    }
    String sessionId = this.sessionId;
    if (sessionId != null) {
      SessionRegistry.INSTANCE.release(sessionId);
    }
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.setIntent(intent);
    String extra = intent.getStringExtra("mirror_session_id");
    // If the new session is not the current session, the shown session and its video stay in place.
    if (extra == null || !SessionRegistry.INSTANCE.isActive(extra)) {
      return;
    }
    this.sessionId = extra;
    // Clearing the size makes the surface fill the root until the new stream reports its
    // dimensions, and the waiting text is shown again.
    this.videoWidth = null;
    this.videoHeight = null;
    this.waitingView.setVisibility(View.VISIBLE);
    this.updateSurfaceSize();
  }

  @Override
  public final void onWindowFocusChanged(boolean z) {
    super.onWindowFocusChanged(z);
    // Re-apply immersive fullscreen whenever focus returns.
    if (z) {
      this.getWindow().getDecorView().setSystemUiVisibility(5894);
    }
  }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Posted to the view's queue so the work runs after the current surface and layout callback
    // returns, not inside it.
    this.surfaceView.post(new LayoutRunnable(this, 0));
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    Surface it = holder.getSurface();
    // The surface is stored in shared static state before the decode executor is notified, so
    // queued work sees the new surface.
    MirrorPlayback.surface = it;
    MirrorPlayback.decodeExecutor.execute(new ExecutorTask(4));
    AppLogger.log("MirrorPlayback", "Mirror surface attached");
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    Surface it = holder.getSurface();
    // Clears state only when the destroyed surface is the one currently published, so a surface
    // attached later is not dropped.
    if (MirrorPlayback.surface == it) {
      MirrorPlayback.surface = null;
      MirrorPlayback.decodeExecutor.execute(new ExecutorTask(3));
      AppLogger.log("MirrorPlayback", "Mirror surface detached");
    }
  }
}
