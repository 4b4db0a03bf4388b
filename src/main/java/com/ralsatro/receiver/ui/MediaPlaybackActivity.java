/*
 * Plays media full-screen on a Media3 ExoPlayer with a MediaSession, driven by remote play
 * commands that arrive as intents. Intents wait in pendingIntents until a player exists. A LOAD
 * builds a PlaybackSession and calls load, while PLAY, PAUSE, SEEK and STOP take effect only when
 * their session id and command revision match the current ones. Remote-control keys go through
 * dispatchKeyEvent to seeking, play/pause and the options panel, and the buttons refresh through
 * updateOptionButtons and updateProgress. Delayed work is posted to one main-looper handler, and
 * the cancel, stop and destroy paths remove it. On old devices a seek in a playing DLNA stream
 * releases and rebuilds the player, carrying the target in pendingRecreateSeek.
 */
package com.ralsatro.receiver.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.ralsatro.receiver.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.MediaSession;
import app.core.ActivityHelpers;
import app.core.AppLogger;
import app.core.ArrayUtils;
import app.core.AtomicUpdaterBase;
import shared.BackAction;
import shared.BackBehavior;
import shared.ButtonClickListener;
import app.core.CastNetUtils;
import shared.DialogActionListener;
import app.core.DialogButton;
import app.core.DialogFocus;
import app.core.FocusListenerAdapter;
import app.core.Header;
import shared.KeyAction;
import shared.KeyCommand;
import shared.LegacyRecreateTask;
import app.core.Lists;
import app.core.MediaPlaybackListener;
import shared.PendingRecreateSeek;
import shared.PlayPauseIcon;
import app.core.PlaybackCommand;
import app.core.PlaybackDisplaySize;
import app.core.InitialSeekState;
import app.core.PlaybackRetryTask;
import app.core.PlaybackRunnable2;
import app.core.PlaybackSession;
import app.core.PlaybackState3;
import app.core.PlaybackStatusRegistry;
import shared.PlayerEventListener;
import app.core.Ranges;
import app.core.ResizeMode;
import shared.ResizeModeType;
import shared.ResizeModes;
import shared.ResizeSpec;
import shared.SeekBarChangeListener;
import app.core.SeekMode;
import shared.SessionEvent;
import app.core.SessionRegistry;
import app.core.SessionState;
import app.core.SortComparators;
import app.core.StringUtils;
import shared.SurfaceCallback;
import app.core.TaskRunner3;
import shared.TrackChoice;
import kotlin.jvm.functions.Function1;
import app.core.UnreachableException;
import app.core.ValueSupplier;

/**
 * Every field is public. Helper objects such as the PlaybackRunnable2 tasks, the listeners and the
 * click handlers get this activity in their constructors, so this state can change from those
 * objects as well as from the methods below.
 */
@SuppressLint("UnsafeOptInUsageError")
public final class MediaPlaybackActivity extends Activity {
    /**
     * Color-transfer values that describeFormat reports as HDR. A video format whose
     * colorInfo.colorTransfer is in this set gets an "HDR" part in the technical info.
     */
    public static final Set HDR_COLOR_TRANSFERS = ActivityHelpers.setOf(new Integer[]{6, 7});
    public Button stopButton;
    public View optionsPanel;
    public TextView technicalInfoView;
    public Button aspectButton;
    public Button speedButton;
    public Button qualityButton;
    public Button audioButton;
    public Button subtitleButton;
    public ExoPlayer player;
    public MediaSession session;
    public DefaultHttpDataSource.Factory httpDataSourceFactory;
    public PlaybackSession currentMedia;
    /**
     * Id of the session whose commands this activity obeys. A LOAD sets it, and it keys status
     * reports, registry release and the ownership check in onDestroy.
     */
    public String sessionId;
    /**
     * Revision of the last accepted LOAD. A later LOAD with a lower revision for the same session
     * is ignored, and PLAY, PAUSE, SEEK and STOP must match it exactly.
     */
    public long commandRevision;
    public boolean optionsOpen;
    /**
     * True only while updateProgress calls setProgress. That call can run the seek bar's change
     * listener synchronously, and this flag marks the window.
     */
    public boolean updatingSeekBar;
    public Dialog exitDialog;
    public VideoSize pendingInfo;
    /**
     * Event time of the last held-seek step, or 0 when no hold is running. seekHeld uses it to
     * throttle key repeats to one step per 350 ms.
     */
    public long lastKeyEventTime;
    /**
     * LEFT or RIGHT while a held seek is running, otherwise null. A further down event of the same
     * key continues the hold, and its key-up ends it.
     */
    public KeyAction heldDirection;
    /**
     * Target that seekHeld has built up but not yet applied. Each step starts from this value
     * rather than from the player's position, so fast repeats add up.
     */
    public Long pendingSeekMs;
    public long loadStartedAtMs;
    public long lastStateChangeAtMs;
    public long startPositionMs;
    public PlayerView playerView;
    /**
     * Whether playback should continue after the latest seek. seekTo sets it from the player's
     * state, while pause, stopPlayback and a new LOAD clear it.
     */
    public boolean resumeAfterSeek;
    public View statusContainer;
    public Long pendingStatusSeekMs;
    public ProgressBar statusProgress;
    public TextView statusView;
    public TextView statusDetailView;
    public Button recoveryButton;
    public View headerView;
    public TextView titleView;
    /**
     * Counter raised by each accepted LOAD. A PendingRecreateSeek is honoured only while its
     * generation still equals this value, so a newer load voids an older recreate.
     */
    public long loadGeneration;
    public TextView sourceView;
    public int retryCount;
    public View controlsView;
    public String lastErrorDetail;
    public SeekBar seekBar;
    public PlaybackRetryTask pendingRetryTask;
    public TextView elapsedView;
    public LegacyRecreateTask legacyRecreateTask;
    public TextView durationView;
    public TextView liveBadge;
    public SurfaceCallback surfaceCallback;
    public Button rewindButton;
    /**
     * Media and target position saved when a legacy DLNA seek releases the player.
     * initializePlayer consumes it once a new player exists.
     */
    public PendingRecreateSeek pendingRecreateSeek;
    public Button playPauseButton;
    public Button forwardButton;
    public Button optionsButton;
    /**
     * Every delayed task in this class is posted to this main-looper handler, so removeCallbacks
     * with the same runnable instance cancels it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean controlsVisible = true;
    public PlaybackState3 playbackState = PlaybackState3.EMPTY;
    public ResizeMode aspectMode = ResizeModes.DEFAULT;
    public BackBehavior backBehavior = BackBehavior.GO_BACK;
    /**
     * These three indices point into the list collectTracks returns for the matching type. A value
     * of -1 means automatic for video and audio and off for subtitles, and load resets all three
     * to -1.
     */
    public int selectedVideoTrack = -1;
    public int selectedAudioTrack = -1;
    public int selectedSubtitleTrack = -1;
    public float playbackSpeed = 1.0F;
    public SeekMode lastFocusTarget = SeekMode.NONE;
    public SeekMode focusTarget = SeekMode.NONE;
    public final InitialSeekState initialSeekState = new InitialSeekState();
    /**
     * All of these runnables share one class and differ only by the integer passed with the
     * activity. Each instance is reused, so reposting it after removeCallbacks keeps at most one
     * pending copy.
     */
    public final PlaybackRunnable2 retryLoadTask = new PlaybackRunnable2(this, 0);
    public final PlaybackRunnable2 seekReleaseTask = new PlaybackRunnable2(this, 1);
    public final PlaybackRunnable2 seekAwaitTask = new PlaybackRunnable2(this, 2);
    public final PlaybackRunnable2 seekSettleTask = new PlaybackRunnable2(this, 3);
    /**
     * Intents received before a player exists, in arrival order. initializePlayer drains the queue
     * once the player is created.
     */
    public final ArrayDeque<Intent> pendingIntents = new ArrayDeque<>();
    public final PlaybackRunnable2 showControlsTask = new PlaybackRunnable2(this, 4);
    public final PlaybackRunnable2 autoHideTask = new PlaybackRunnable2(this, 5);
    /**
     * Posted once from onCreate and again from each load, with any earlier copy removed first, and
     * removed in onDestroy.
     */
    public final TaskRunner3 initialLoadTask = new TaskRunner3(4, this);
    public final MediaPlaybackListener playerListener = new MediaPlaybackListener(this);
    public final PlayerEventListener analyticsListener = new PlayerEventListener();

    /**
     * Maps a format's sample MIME type to a short codec name by substring tests on the lower-cased
     * type, taken in order. The order matters: "eac3" is tested before "ac3", which it contains.
     * For example, "audio/mp4a-latm" gives "AAC" and "audio/mpeg" gives "MP3". With no match it
     * falls back to format.codecs and then to the MIME subtype, so "audio/flac" gives "flac". It
     * returns null when the codecs string is null or blank and the MIME type is null.
     */
    public static String codecLabel(Format format) {
        String mimeType = format.sampleMimeType;
        // A null MIME type becomes "" here, matches none of the names, and reaches the fallback.
        String lower = (mimeType == null ? "" : mimeType).toLowerCase(Locale.ROOT);
        String label;
        if (StringUtils.contains(lower, "hevc", false)) {
            label = "HEVC";
        } else if (StringUtils.contains(lower, "avc", false)) {
            label = "H.264";
        } else if (StringUtils.contains(lower, "av01", false)) {
            label = "AV1";
        } else if (StringUtils.contains(lower, "vp9", false)) {
            label = "VP9";
        } else if (StringUtils.contains(lower, "vp8", false)) {
            label = "VP8";
        } else if (StringUtils.contains(lower, "eac3", false)) {
            label = "E-AC-3";
        } else if (StringUtils.contains(lower, "ac3", false)) {
            label = "AC-3";
        } else if (StringUtils.contains(lower, "opus", false)) {
            label = "Opus";
        } else if (StringUtils.contains(lower, "vorbis", false)) {
            label = "Vorbis";
        } else if (!StringUtils.contains(lower, "mp4a", false) && !StringUtils.contains(lower, "aac", false)) {
            if (StringUtils.contains(lower, "mpeg", false)) {
                label = "MP3";
            } else {
                label = format.codecs;
                // A blank codecs string counts as missing, so the label becomes the text after the
                // last '/' in the MIME type, or the whole type when it has no '/'.
                if (label == null || StringUtils.isBlank(label)) {
                    String mime = format.sampleMimeType;
                    label = mime != null ? StringUtils.substringAfterLast(mime, '/', mime) : null;
                }
            }
        } else {
            label = "AAC";
        }
        return label;
    }

    /**
     * Formats a millisecond position as m:ss-style clock text for the elapsed and duration labels,
     * in the default locale.
     */
    public static String formatTime(long positionMs) {
        // Negative positions clamp to 0, and integer division drops the fraction, so 999 ms shows
        // as 00:00.
        long totalSeconds = Ranges.coerceAtLeast(positionMs / 1000L, 0L);
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        // Hours appear only when non-zero, and minutes are then padded to two digits. For example,
        // 3725000 ms is 3725 s and shows as "1:02:05", while 65000 ms shows as "01:05".
        return hours > 0L
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Turns a player duration into a non-negative value, so callers can use duration > 0 to mean
     * the length is known.
     */
    public static long sanitizeDuration(long durationMs) {
        // An unset duration counts as zero.
        if (durationMs == -9223372036854775807L) {
            return 0L;
        }
        // Any other negative value also becomes 0.
        return Ranges.coerceAtLeast(durationMs, 0L);
    }

    /**
     * Removes ISO control characters such as newlines and tabs, trims the result and keeps at most
     * the first 120 characters. The title must not be null. A title made only of control
     * characters comes back empty, and load then shows the unknown-title string instead.
     */
    public static String sanitizeTitle(String title) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < title.length(); i++) {
            char charAt = title.charAt(i);
            if (!Character.isISOControl(charAt)) {
                builder.append(charAt);
            }
        }
        return StringUtils.take(120, StringUtils.trim(builder.toString()).toString());
    }

    /**
     * Shows or hides the bottom controls together with the header. The header appears only when
     * media is loaded.
     */
    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        headerView.setVisibility(visible && currentMedia != null ? View.VISIBLE : View.GONE);
        // Hiding cancels the pending auto-hide and the delayed focus task, resets focusTarget and
        // clears focus. Hidden controls therefore keep no focus and no pending focus request.
        if (!visible) {
            handler.removeCallbacks(autoHideTask);
            handler.removeCallbacks(showControlsTask);
            focusTarget = SeekMode.NONE;
            controlsView.clearFocus();
        }
    }

    /**
     * Does nothing while the options panel is open or playback is in ERROR. A target other than
     * NONE is stored in focusTarget and applied by showControlsTask 150 ms later, replacing any
     * earlier pending request. NONE leaves focus where it is. Each accepted call also restarts the
     * auto-hide timer.
     */
    public final void showControls(SeekMode target) {
        if (!optionsOpen && playbackState != PlaybackState3.ERROR) {
            setControlsVisible(true);
            if (target != SeekMode.NONE) {
                focusTarget = target;
                handler.removeCallbacks(showControlsTask);
                handler.postDelayed(showControlsTask, 150L);
            }
            scheduleAutoHide();
        }
    }

    /**
     * Opens the options panel only once media is loaded and playback has not failed. Its labels
     * and technical info are refreshed before it becomes visible.
     */
    public final void showOptions() {
        PlaybackState3 state = playbackState;
        if (state != PlaybackState3.EMPTY && state != PlaybackState3.ERROR) {
            handler.removeCallbacks(autoHideTask);
            optionsOpen = true;
            // Hiding the controls first cancels their timers and clears their focus, so the
            // close-button request below is the only one pending.
            setControlsVisible(false);
            updateOptionButtons();
            updateTechnicalInfo();
            optionsPanel.setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.media_options_close)).requestFocus();
        }
    }

    /**
     * Shows the status overlay with a message, an optional detail line that is hidden when
     * detailRes is null, and an optional spinner and recovery button. hideStatus reverses it.
     */
    public final void showStatus(int messageRes, Integer detailRes, boolean showProgress, boolean showRecovery) {
        statusView.setText(messageRes);
        statusDetailView.setVisibility(detailRes == null ? View.GONE : View.VISIBLE);
        if (detailRes != null) {
            statusDetailView.setText(detailRes.intValue());
        }
        statusProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        recoveryButton.setVisibility(showRecovery ? View.VISIBLE : View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels every pending retry, recreate and held-seek task before touching the player, so none
     * of them can restart playback after the stop. The player is stopped and emptied but not
     * released here; onDestroy releases it after finish. The session's status is reset and its
     * registry entry released under the current revision before the activity finishes.
     */
    public final void stopPlayback() {
        cancelRetry();
        cancelRecreate();
        handler.removeCallbacks(retryLoadTask);
        pendingStatusSeekMs = null;
        cancelHeldSeek();
        resumeAfterSeek = false;
        Player current = player;
        if (current != null) {
            current.stop();
        }
        Player base = player;
        if (base != null) {
            base.clearMediaItems();
        }
        // Before any LOAD has been handled there is no session id, so only the local player is
        // stopped.
        String id = sessionId;
        if (id != null) {
            PlaybackStatusRegistry.INSTANCE.reset(id, commandRevision);
            SessionRegistry.INSTANCE.release(id);
        }
        finish();
    }

    /**
     * An ended item is first moved to its default position. It is then not playing, so the else
     * branch calls play, which starts it again.
     */
    public final void togglePlayPause() {
        Player current = player;
        if (current == null) {
            return;
        }
        if (playbackState == PlaybackState3.ENDED) {
            current.seekToDefaultPosition();
        }
        if (current.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Chains left/right focus across the visible, enabled control buttons in the fixed order
     * listed, skipping hidden or disabled ones. The first and last buttons point to themselves, so
     * horizontal keys cannot move focus out of the row. For example, with quality, audio and
     * subtitle hidden, the speed button's right neighbour is the options button. The method
     * returns early while the views are not bound.
     */
    public final void updateFocusOrder() {
        if (rewindButton == null) {
            return;
        }
        List buttons = ArrayUtils.listOf(new Button[]{rewindButton, playPauseButton, forwardButton, speedButton,
                aspectButton, qualityButton, audioButton, subtitleButton, optionsButton, stopButton});
        ArrayList<Button> focusable = new ArrayList<>();
        for (Object item : buttons) {
            Button button = (Button) item;
            if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
                focusable.add(button);
            }
        }
        int index = 0;
        for (Button button : focusable) {
            Button previous = (Button) Lists.getOrNull(index - 1, focusable);
            button.setNextFocusLeftId(previous != null ? previous.getId() : button.getId());
            Button next = (Button) Lists.getOrNull(index + 1, focusable);
            button.setNextFocusRightId(next != null ? next.getId() : button.getId());
            index++;
        }
    }

    /**
     * Passes the event function to the status registry under the current session id and revision.
     * Before any session is set, the event is dropped.
     */
    public final void reportEvent(Function1 event) {
        String id = sessionId;
        if (id != null) {
            PlaybackStatusRegistry.INSTANCE.update(id, commandRevision, event);
        }
    }

    /**
     * Sets the player view's width, height and centred gravity from size, or -1 (MATCH_PARENT) for
     * both when size is null. It leaves the view alone when its parameters are not FrameLayout
     * ones, and skips setLayoutParams when nothing differs, which avoids a needless layout pass.
     */
    public final void applyDisplaySize(PlaybackDisplaySize size) {
        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        FrameLayout.LayoutParams params;
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) layoutParams;
        } else {
            params = null;
        }
        if (params == null) {
            return;
        }
        int width = size != null ? size.width : -1;
        int height = size != null ? size.height : -1;
        if (params.width == width && params.height == height && params.gravity == Gravity.CENTER) {
            return;
        }
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        playerView.setLayoutParams(params);
    }

    /**
     * Refreshes the seek bar, the time labels and the live badge. Seeking controls are enabled
     * only when the duration is positive and the player reports the current item seekable. Because
     * that changes which buttons are enabled, focus order is rebuilt.
     */
    public final void updateProgress(long positionMs, long durationMs) {
        Player current = player;
        boolean seekable = durationMs > 0L && current != null && current.isCurrentMediaItemSeekable();
        seekBar.setEnabled(seekable);
        rewindButton.setEnabled(seekable);
        forwardButton.setEnabled(seekable);
        updateFocusOrder();
        updatingSeekBar = true;
        // Maps the position onto the bar's range. With a max of 1000, 30000 ms of 120000 ms gives
        // 1000 × 30000 / 120000 = 250. The product is computed in long before the cast.
        seekBar.setProgress(seekable ? (int) (seekBar.getMax() * positionMs / durationMs) : 0);
        updatingSeekBar = false;
        elapsedView.setText(formatTime(positionMs));
        // An unknown duration of 0 shows as "--:--", while elapsed time is always written.
        durationView.setText(durationMs > 0L ? formatTime(durationMs) : "--:--");
        // The badge follows the player's own live flag, independent of whether the item is
        // seekable.
        boolean live = current != null && current.isCurrentMediaItemLive();
        liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the technical info line from the player's current video and audio formats through
     * describeFormat. A missing format shows as the unavailable string. Without a player the text
     * is left as it was.
     */
    public final void updateTechnicalInfo() {
        ExoPlayer current = player;
        if (current == null) {
            return;
        }
        // The formats are read on the application thread.
        Format videoFormat = current.getVideoFormat();
        String video;
        if (videoFormat != null) {
            video = describeFormat(videoFormat, 2);
        } else {
            video = getString(R.string.media_info_unavailable);
        }
        Format audioFormat = current.getAudioFormat();
        String audio;
        if (audioFormat != null) {
            audio = describeFormat(audioFormat, 1);
        } else {
            audio = getString(R.string.media_info_unavailable);
        }
        technicalInfoView.setText(getString(R.string.media_info_format, video, audio));
    }

    /**
     * Shows the button for video or audio only when there are at least two choices to switch
     * between, and for subtitles when there is at least one, since subtitles can also be turned
     * off. Any other type hides it. The label names the selected choice, or uses the auto/off text
     * when selectedIndex is -1 or no longer falls inside the list.
     */
    public final void updateTrackButton(Button button, int trackType, int selectedIndex, int autoTextRes, int formatRes) {
        List tracks = collectTracks(trackType);
        boolean available;
        if (trackType == 1 || trackType == 2) {
            available = tracks.size() > 1;
        } else {
            available = trackType == 3 && tracks.size() > 0;
        }
        button.setVisibility(available ? View.VISIBLE : View.GONE);
        button.setEnabled(available);
        TrackChoice choice = (TrackChoice) Lists.getOrNull(selectedIndex, tracks);
        if (choice == null) {
            button.setText(autoTextRes);
        } else {
            button.setText(getString(formatRes, choice.label));
        }
        updateFocusOrder();
    }

    /**
     * Refreshes every label in the options panel: the aspect mode, the speed, then the quality
     * (type 2), audio (type 1) and subtitle (type 3) track buttons.
     */
    public final void updateOptionButtons() {
        // The branches follow ResizeMode's declaration order, so reordering that enum changes the
        // labels. An ordinal outside 0 to 3 throws.
        int ordinal = aspectMode.ordinal();
        int aspectText;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        throw new UnreachableException();
                    }
                    aspectText = R.string.media_aspect_bar_zoom;
                } else {
                    aspectText = R.string.media_aspect_bar_fill;
                }
            } else {
                aspectText = R.string.media_aspect_bar_fit;
            }
        } else {
            aspectText = R.string.media_aspect_bar_original;
        }
        aspectButton.setText(aspectText);
        float speed = playbackSpeed;
        String speedText;
        // Preset speeds get fixed labels. Any other value is formatted to two decimals in the
        // default locale, so 1.1 shows as "1.10×".
        if (speed == 0.5F) {
            speedText = "0.5\u00d7";
        } else if (speed == 0.75F) {
            speedText = "0.75\u00d7";
        } else if (speed == 1.0F) {
            speedText = "1.0\u00d7";
        } else if (speed == 1.25F) {
            speedText = "1.25\u00d7";
        } else if (speed == 1.5F) {
            speedText = "1.5\u00d7";
        } else if (speed == 2.0F) {
            speedText = "2.0\u00d7";
        } else {
            speedText = String.format("%.2f\u00d7", speed);
        }
        speedButton.setText(getString(R.string.media_speed_bar_format, speedText));
        updateTrackButton(qualityButton, 2, selectedVideoTrack, R.string.media_quality_bar_auto,
                R.string.media_quality_bar_format);
        updateTrackButton(audioButton, 1, selectedAudioTrack, R.string.media_audio_bar_auto,
                R.string.media_audio_bar_format);
        updateTrackButton(subtitleButton, 3, selectedSubtitleTrack, R.string.media_subtitle_bar_off,
                R.string.media_subtitle_bar_format);
    }

    /**
     * Ordinals 0 and 1 share the FIT spec, 2 maps to FILL and 3 to ZOOM. ORIGINAL sets resize mode
     * 0, posts a PlaybackRunnable2 to the view so it runs after pending layout, and returns
     * without resetting the view size. Every other mode first resets the view to MATCH_PARENT
     * through applyDisplaySize(null) and then sets the spec's mode: FIT gives 0, FILL keeps the
     * initial 3 and ZOOM gives 4.
     */
    public final void applyAspectMode() {
        int ordinal = aspectMode.ordinal();
        int resizeMode = 3;
        ResizeSpec spec;
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    throw new UnreachableException();
                }
                spec = new ResizeSpec(ResizeModeType.ZOOM);
            } else {
                spec = new ResizeSpec(ResizeModeType.FILL);
            }
        } else {
            spec = new ResizeSpec(ResizeModeType.FIT);
        }
        ExoPlayer current = player;
        if (current != null) {
            // Set the scaling mode on the video renderers.
            current.setVideoScalingMode(1);
        }
        if (aspectMode == ResizeMode.ORIGINAL) {
            playerView.setResizeMode(0);
            playerView.post(new PlaybackRunnable2(this, 6));
            return;
        }
        applyDisplaySize(null);
        int typeOrdinal = spec.type.ordinal();
        if (typeOrdinal != 0) {
            if (typeOrdinal != 1) {
                if (typeOrdinal != 2) {
                    throw new UnreachableException();
                }
                resizeMode = 4;
            }
        } else {
            resizeMode = 0;
        }
        playerView.setResizeMode(resizeMode);
    }

    /**
     * Removes and forgets the pending retry task. With nothing pending, it only clears the field.
     */
    public final void cancelRetry() {
        PlaybackRetryTask task = pendingRetryTask;
        if (task != null) {
            handler.removeCallbacks(task);
        }
        pendingRetryTask = null;
    }

    /**
     * Drops a held seek without applying it. The release task is cancelled, and the accumulated
     * target, the direction and the throttle time are cleared.
     */
    public final void cancelHeldSeek() {
        handler.removeCallbacks(seekReleaseTask);
        pendingSeekMs = null;
        heldDirection = null;
        lastKeyEventTime = 0L;
    }

    /**
     * Removes and forgets the pending legacy recreate task. While the field is non-null,
     * initializePlayerWhenSurfaceReady will not create a player.
     */
    public final void cancelRecreate() {
        LegacyRecreateTask task = legacyRecreateTask;
        if (task != null) {
            handler.removeCallbacks(task);
        }
        legacyRecreateTask = null;
    }

    /**
     * Translates the key code into a KeyAction, then picks a KeyCommand from that action, from
     * whether the controls are visible and from which part of them holds focus, and runs it.
     * Returning true consumes the key. Directions that the focused control row should handle
     * itself fall back to default dispatch, so the focused view moves focus or clicks.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        KeyAction action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                action = KeyAction.UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                action = KeyAction.DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                action = KeyAction.LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                action = KeyAction.RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                action = KeyAction.CENTER;
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_SETTINGS:
                action = KeyAction.OPTIONS;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = KeyAction.PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = KeyAction.STOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = KeyAction.REWIND;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = KeyAction.FAST_FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = KeyAction.PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = KeyAction.PAUSE;
                break;
            default:
                action = KeyAction.OTHER;
                break;
        }
        // While the options panel is open, every key except the options keys goes to normal
        // dispatch, so the panel's buttons receive navigation and select.
        if (optionsOpen && action != KeyAction.OPTIONS) {
            return super.dispatchKeyEvent(event);
        }
        // A LEFT or RIGHT key-up ends a hold in that direction by running the release task at once
        // instead of after its 5 s delay. The key-up is consumed only when it ended a hold.
        if (event.getAction() == KeyEvent.ACTION_UP
                && ActivityHelpers.setOf(new KeyAction[]{KeyAction.LEFT, KeyAction.RIGHT}).contains(action)) {
            boolean wasHeld = heldDirection == action;
            heldDirection = null;
            lastKeyEventTime = 0L;
            if (wasHeld) {
                handler.removeCallbacks(seekReleaseTask);
                seekReleaseTask.run();
            }
            return wasHeld || super.dispatchKeyEvent(event);
        }
        // Key repeats arrive as further down events, so only down events are acted on from here.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // A repeated down event of the key that is already holding continues the hold directly,
        // without re-deriving the command from focus.
        if (heldDirection == action
                && ActivityHelpers.setOf(new KeyAction[]{KeyAction.LEFT, KeyAction.RIGHT}).contains(action)) {
            seekHeld(event, action == KeyAction.RIGHT);
            return true;
        }
        // Any key press while playing keeps the visible controls up for another full auto-hide
        // period.
        if (controlsVisible) {
            Player current = player;
            if (current != null && current.isPlaying()) {
                scheduleAutoHide();
            }
        }
        boolean visible = controlsVisible;
        SeekMode focused = SeekMode.NONE;
        // focused records whether the seek bar or one of the buttons holds focus. It stays NONE
        // when the controls are hidden.
        if (visible) {
            if (seekBar.hasFocus()) {
                focused = SeekMode.SEEK;
            } else {
                List buttons = ArrayUtils.listOf(new Button[]{rewindButton, playPauseButton, forwardButton,
                        speedButton, aspectButton, qualityButton, audioButton, subtitleButton, optionsButton,
                        stopButton});
                for (Object item : buttons) {
                    if (((View) item).hasFocus()) {
                        focused = SeekMode.ACTIONS;
                        break;
                    }
                }
            }
        }
        // TOGGLE_PLAY_PAUSE is the default. It is kept for the case-5 action, and for case 0 when
        // the controls are hidden.
        KeyCommand command = KeyCommand.TOGGLE_PLAY_PAUSE;
        // The cases are KeyAction ordinals, so this switch depends on that enum's declaration
        // order. An ordinal with no case throws.
        switch (action.ordinal()) {
            case 0:
                // With the controls visible, this direction is left to normal focus navigation.
                if (visible) {
                    command = KeyCommand.UNHANDLED;
                }
                break;
            case 1:
                // With a button focused, left and right move between buttons instead of seeking.
                if (visible && focused == SeekMode.ACTIONS) {
                    command = KeyCommand.UNHANDLED;
                    break;
                }
                // Otherwise left seeks back like rewind.
            case 9:
                command = KeyCommand.SEEK_BACK;
                break;
            case 2:
                if (visible && focused == SeekMode.ACTIONS) {
                    command = KeyCommand.UNHANDLED;
                    break;
                }
                // Otherwise right seeks forward like fast forward.
            case 10:
                command = KeyCommand.SEEK_FORWARD;
                break;
            // From the seek bar these keys move to the button row. From anywhere else, including
            // hidden controls, they show the controls with the seek bar focused.
            case 3:
            case 4:
                command = KeyCommand.FOCUS_SEEK;
                if (!visible || focused != SeekMode.SEEK) {
                    break;
                }
                command = KeyCommand.FOCUS_ACTIONS;
                break;
            case 5:
                break;
            case 6:
                command = KeyCommand.PLAY;
                break;
            case 7:
                command = KeyCommand.PAUSE;
                break;
            case 8:
                command = KeyCommand.STOP;
                break;
            case 11:
                command = KeyCommand.SHOW_OPTIONS;
                break;
            case 12:
                command = KeyCommand.UNHANDLED;
                break;
            default:
                throw new UnreachableException();
        }
        // The cases are KeyCommand ordinals, so this switch also depends on an enum's declaration
        // order. Only the options and unhandled branches return early; the others fall through to
        // consuming the key.
        switch (command.ordinal()) {
            case 0:
                showControls(SeekMode.SEEK);
                break;
            case 1:
                showControls(SeekMode.ACTIONS);
                break;
            case 2:
                togglePlayPause();
                break;
            case 3:
                play();
                break;
            case 4:
                pause();
                break;
            case 5:
                stopPlayback();
                break;
            case 6:
                // A LEFT press starts a held seek and records the direction, so its repeats and
                // key-up are recognised. Any other action mapped here jumps back 10 s at once.
                if (action == KeyAction.LEFT) {
                    heldDirection = action;
                    seekHeld(event, false);
                    break;
                }
                seekBy(-10000L);
                break;
            case 7:
                // A RIGHT press starts a held seek forward. Any other action mapped here jumps
                // forward 10 s at once.
                if (action == KeyAction.RIGHT) {
                    heldDirection = action;
                    seekHeld(event, true);
                    break;
                }
                seekBy(10000L);
                break;
            case 8:
                // The options keys toggle the panel, and they reach this point even while it is
                // open.
                if (optionsOpen) {
                    hideOptions();
                } else {
                    showOptions();
                }
                return true;
            // Unhandled keys go to default dispatch, so the focused view can use them.
            case 9:
                return super.dispatchKeyEvent(event);
            default:
                throw new UnreachableException();
        }
        return true;
    }

    /**
     * Steps the selection for a track type through the current choices and back to automatic/off.
     * With three choices the index goes -1, 0, 1, 2, -1. The index refers to the list
     * collectTracks returns now, which is deduplicated and, for video, sorted. Types other than 1
     * and 2 read and write the subtitle field.
     */
    public final void cycleTrack(int trackType) {
        Player current = player;
        if (current == null) {
            return;
        }
        List tracks = collectTracks(trackType);
        // With no choices, the selection and the parameters stay unchanged.
        if (tracks.isEmpty()) {
            return;
        }
        int selected;
        if (trackType != 1) {
            if (trackType != 2) {
                selected = selectedSubtitleTrack;
            } else {
                selected = selectedVideoTrack;
            }
        } else {
            selected = selectedAudioTrack;
        }
        int next;
        // An index at or past the last one, as after the list shrank, wraps to -1 instead of going
        // out of range.
        if (selected >= ArrayUtils.lastIndex(tracks)) {
            next = -1;
        } else {
            next = selected + 1;
        }
        TrackSelectionParameters parameters = current.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = parameters.buildUpon();
        // Overrides of this type are cleared first, so at most one override per type is in force.
        // For subtitles, reaching -1 disables the type, meaning off. Other types stay enabled, and
        // -1 leaves the choice to the player.
        builder.clearOverridesOfType(trackType);
        if (trackType == 3) {
            builder.setTrackTypeDisabled(trackType, next == -1);
        } else {
            builder.setTrackTypeDisabled(trackType, false);
        }
        if (next != -1) {
            TrackChoice choice = (TrackChoice) tracks.get(next);
            Tracks.Group group = choice.group;
            // The override selects one track inside the chosen group by its index within that
            // group.
            List indices = AtomicUpdaterBase.listOf(choice.trackIndex);
            TrackGroup trackGroup = group.getMediaTrackGroup();
            builder.addOverride(new TrackSelectionOverride(trackGroup, indices));
        }
        // The new parameters are applied before the stored index and the labels are updated.
        current.setTrackSelectionParameters(builder.build());
        if (trackType != 1) {
            if (trackType != 2) {
                selectedSubtitleTrack = next;
            } else {
                selectedVideoTrack = next;
            }
        } else {
            selectedAudioTrack = next;
        }
        updateOptionButtons();
    }

    /**
     * Joins the parts that apply to the track type, in a fixed order, with " · " between them.
     * Video shows size, codec, frame rate and HDR; audio shows codec and channel count. A
     * 1920×1080 HEVC video at 59.94 fps with an HDR transfer gives "1920×1080 · HEVC · 59 fps ·
     * HDR".
     */
    public final String describeFormat(Format format, int trackType) {
        ArrayList<String> parts = new ArrayList<>();
        if (trackType == 2 && format.width > 0 && format.height > 0) {
            parts.add(format.width + "\u00d7" + format.height);
        }
        String codec = codecLabel(format);
        if (codec != null) {
            parts.add(codec);
        }
        if (trackType == 2 && format.frameRate > 0.0F) {
            // The cast truncates the rate, so 59.94 becomes 59 and 23.976 becomes 23.
            parts.add((int) format.frameRate + " fps");
        }
        if (trackType == 2) {
            ColorInfo colorInfo = format.colorInfo;
            // A format without colorInfo passes null, which does not match the set, so no HDR part
            // is added.
            Integer transfer = colorInfo != null ? Integer.valueOf(colorInfo.colorTransfer) : null;
            if (Lists.contains(HDR_COLOR_TRANSFERS, transfer)) {
                parts.add("HDR");
            }
        }
        if (trackType == 1 && format.channelCount > 0) {
            parts.add(format.channelCount + " ch");
        }
        // When every part is missing the joined text is blank, and the unavailable string is
        // returned instead.
        String description = Lists.joinToString(parts, " \u00b7 ", null, null, null, 62);
        if (StringUtils.isBlank(description)) {
            description = getString(R.string.media_info_unavailable);
        }
        return description;
    }

    /**
     * Acts only on intents that carry a session id. LOAD is honoured for sessions the registry
     * still reports as active. Before loading, it clears every pending retry, recreate and seek
     * task and raises loadGeneration, so tasks from the previous load cannot act on the new one.
     */
    public final void handleIntent(Intent intent) {
        String id = intent.getStringExtra("playback_session_id");
        if (id == null) {
            return;
        }
        // A missing revision counts as 0.
        long revision = intent.getLongExtra("playback_command_revision", 0L);
        String action = intent.getAction();
        if ("com.ralsatro.receiver.playback.LOAD".equals(action)) {
            if (!SessionRegistry.INSTANCE.isActive(id)) {
                return;
            }
            // For the same session, an equal revision reloads and only a strictly older one is
            // dropped. A LOAD from a different active session replaces the current one whatever
            // its revision.
            if (Objects.equals(sessionId, id) && revision < commandRevision) {
                return;
            }
            cancelRetry();
            cancelRecreate();
            retryCount = 0;
            lastErrorDetail = null;
            long generation = loadGeneration;
            // The counter wraps from Long.MAX_VALUE to 1, skipping 0, so it never overflows into
            // negative values.
            loadGeneration = generation != Long.MAX_VALUE ? generation + 1L : 1L;
            sessionId = id;
            commandRevision = revision;
            resumeAfterSeek = false;
            handler.removeCallbacks(retryLoadTask);
            pendingStatusSeekMs = null;
            cancelHeldSeek();
            handler.removeCallbacks(seekAwaitTask);
            handler.removeCallbacks(seekSettleTask);
            // Records whether this load expects a SEEK to follow. The first SEEK handled
            // afterwards consumes the flag.
            initialSeekState.awaitingInitialSeek = intent.getBooleanExtra("await_initial_seek", false);
            String uri = intent.getStringExtra("media_uri");
            // Without a media_uri, the session and revision are still adopted and every task is
            // still cleared, but nothing is loaded.
            if (uri != null) {
                String mimeType = intent.getStringExtra("media_mime_type");
                String title = intent.getStringExtra("media_title");
                String protocol = intent.getStringExtra("media_protocol");
                // Missing MIME type, title and protocol extras become empty strings, and playback
                // starts at position 0.
                load(new PlaybackSession(uri, mimeType == null ? "" : mimeType, title == null ? "" : title,
                        protocol != null ? protocol : ""), 0L);
            }
        } else if (Objects.equals(sessionId, id) && revision == commandRevision) {
            String command = intent.getAction();
            if (command != null) {
                switch (command) {
                    case "com.ralsatro.receiver.playback.PLAY":
                        play();
                        break;
                    case "com.ralsatro.receiver.playback.SEEK": {
                        // A negative position_seconds clamps to 0.
                        long seconds = Ranges.coerceAtLeast(intent.getLongExtra("position_seconds", 0L), 0L);
                        ExoPlayer current = player;
                        // Without a player, the seek is dropped.
                        if (current == null) {
                            break;
                        }
                        // Any held seek or pending status seek is discarded so this remote seek
                        // wins. Seconds are capped at 9223372036854775, whose product with 1000
                        // stays just under Long.MAX_VALUE.
                        handler.removeCallbacks(retryLoadTask);
                        pendingStatusSeekMs = null;
                        cancelHeldSeek();
                        boolean awaiting = initialSeekState.awaitingInitialSeek;
                        initialSeekState.awaitingInitialSeek = false;
                        // Cap seconds so the millisecond value cannot overflow.
                        seekTo(current, Ranges.coerceAtMost(seconds, 9223372036854775L) * 1000L);
                        // Only the first SEEK after a LOAD that asked to await it posts
                        // seekSettleTask, 400 ms later, replacing any earlier await or settle
                        // task.
                        if (awaiting) {
                            handler.removeCallbacks(seekAwaitTask);
                            handler.removeCallbacks(seekSettleTask);
                            handler.postDelayed(seekSettleTask, 400L);
                        }
                        break;
                    }
                    case "com.ralsatro.receiver.playback.STOP":
                        stopPlayback();
                        break;
                    case "com.ralsatro.receiver.playback.PAUSE":
                        pause();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Closing the panel returns focus to the action buttons through showControls.
     */
    public final void hideOptions() {
        optionsOpen = false;
        optionsPanel.setVisibility(View.GONE);
        showControls(SeekMode.ACTIONS);
    }

    /**
     * Hides the overlay together with its recovery button, so the button cannot stay focusable
     * behind a hidden overlay.
     */
    public final void hideStatus() {
        statusContainer.setVisibility(View.GONE);
        recoveryButton.setVisibility(View.GONE);
    }

    /**
     * Creates the player at most once, then drains the queued intents in arrival order, then
     * replays a legacy recreate seek. The HTTP factory is kept in httpDataSourceFactory so load
     * can set request headers on it for each item. The true argument to setAudioAttributes makes
     * the player manage audio focus, and becoming-noisy handling pauses playback when audio output
     * becomes noisy.
     */
    public final void initializePlayer() {
        if (player == null) {
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            // Connections time out after 10 s and reads after 20 s, and redirects between http and
            // https are followed.
            httpFactory.setUserAgent("MEDIARECEIVER/0.1");
            httpFactory.setConnectTimeoutMs(10000);
            httpFactory.setReadTimeoutMs(20000);
            httpFactory.setAllowCrossProtocolRedirects(true);
            httpDataSourceFactory = httpFactory;
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            // With decoder fallback, the renderers can try another decoder when the first one
            // fails to initialise.
            renderersFactory.setEnableDecoderFallback(true);
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory());
            builder.setMediaSourceFactory(mediaSourceFactory);
            ExoPlayer created = builder.build();
            created.setAudioAttributes(new AudioAttributes.Builder().setContentType(3).setFlags(0).setUsage(1)
                    .setAllowedCapturePolicy(1).setSpatializationBehavior(0).build(), true);
            created.setHandleAudioBecomingNoisy(true);
            created.addListener(playerListener);
            created.addAnalyticsListener(analyticsListener);
            player = created;
            playerView.setPlayer(created);
            session = new MediaSession.Builder(this, created).build();
            applyAspectMode();
        }
        // The loop re-checks player on each pass. A handled SEEK can release the player for a
        // legacy recreate, and the remaining intents then stay queued.
        while (player != null) {
            if (pendingIntents.isEmpty()) {
                break;
            }
            handleIntent(pendingIntents.removeFirst());
        }
        // A recreate seek is replayed only if no newer LOAD has raised loadGeneration and the same
        // media is still current. It is cleared before load, so it runs once.
        PendingRecreateSeek pendingSeek = pendingRecreateSeek;
        if (pendingSeek != null && pendingSeek.generation == loadGeneration) {
            PlaybackSession media = pendingSeek.media;
            if (Objects.equals(media, currentMedia)) {
                pendingRecreateSeek = null;
                load(media, pendingSeek.positionMs);
            }
        }
    }

    /**
     * Creates the player only when none exists, no legacy recreate is pending and the activity is
     * neither finishing nor destroyed. When the view renders to a SurfaceView whose surface is not
     * valid yet, one SurfaceCallback is registered and creation waits; the surface is checked
     * again right after registering. With any other kind of surface view, or none, the player is
     * created at once.
     */
    public final void initializePlayerWhenSurfaceReady() {
        if (player == null && legacyRecreateTask == null && !isFinishing() && !isDestroyed()) {
            View videoSurfaceView = playerView.getVideoSurfaceView();
            SurfaceView surfaceView = null;
            if (videoSurfaceView instanceof SurfaceView) {
                surfaceView = (SurfaceView) videoSurfaceView;
            }
            if (surfaceView != null) {
                Surface surface = surfaceView.getHolder().getSurface();
                if (surface == null || !surface.isValid()) {
                    // Wait for the surface before creating the player.
                    if (surfaceCallback == null) {
                        SurfaceCallback callback = surfaceCallback = new SurfaceCallback(this);
                        surfaceView.getHolder().addCallback(callback);
                    }
                    Surface current = surfaceView.getHolder().getSurface();
                    if (current != null && current.isValid()) {
                        initializePlayer();
                    }
                    return;
                }
            }
            initializePlayer();
        }
    }

    /**
     * Needs both a player and loaded media. It clears resumeAfterSeek, pauses, and shows the
     * controls focused on the buttons with the auto-hide timer cancelled, so the paused controls
     * stay on screen.
     */
    public final void pause() {
        Player current = player;
        if (current == null) {
            return;
        }
        if (currentMedia == null) {
            return;
        }
        resumeAfterSeek = false;
        current.pause();
        showControls(SeekMode.ACTIONS);
        handler.removeCallbacks(autoHideTask);
    }

    /**
     * Back closes the options panel first, then hides visible controls, and asks about exiting
     * only when both are hidden. While the exit dialog is showing, back presses here are ignored.
     * The branches follow BackAction's ordinal order.
     */
    @Override
    public final void onBackPressed() {
        Dialog dialog = exitDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        BackAction backAction = optionsOpen ? BackAction.HIDE_OPTIONS
                : controlsVisible ? BackAction.HIDE_CONTROLS : BackAction.SHOW_EXIT;
        int ordinal = backAction.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new UnreachableException();
                }
                exitDialog = CastNetUtils.showChoiceDialog(this, R.string.media_exit_title, R.string.media_exit_message,
                        new DialogButton(R.string.media_exit_confirm, new DialogActionListener(this, 0)),
                        new DialogButton(R.string.media_exit_continue, new ValueSupplier(9)),
                        null, DialogFocus.SECONDARY, new DialogActionListener(this, 1));
            } else {
                setControlsVisible(false);
            }
        } else {
            hideOptions();
        }
    }

    /**
     * Builds the UI only for a LOAD intent whose session the registry reports active and whose
     * media_uri is not blank. Anything else finishes without a layout, so later callbacks test
     * views for null. The window keeps the screen on while it is shown. This instance is stored in
     * SessionState.currentRef, the launching intent is queued, and initialLoadTask is posted.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String id = getIntent().getStringExtra("playback_session_id");
        boolean isLoad = Objects.equals(getIntent().getAction(), "com.ralsatro.receiver.playback.LOAD");
        boolean active = id != null && SessionRegistry.INSTANCE.isActive(id);
        String uri = getIntent().getStringExtra("media_uri");
        boolean missingUri = uri == null || StringUtils.isBlank(uri);
        if (isLoad && active && !missingUri) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_media_playback);
            playerView = (PlayerView) findViewById(R.id.media_player_view);
            statusContainer = findViewById(R.id.media_status_container);
            statusProgress = (ProgressBar) findViewById(R.id.media_status_progress);
            statusView = (TextView) findViewById(R.id.media_status);
            statusDetailView = (TextView) findViewById(R.id.media_status_detail);
            recoveryButton = (Button) findViewById(R.id.media_recovery);
            headerView = findViewById(R.id.media_header);
            titleView = (TextView) findViewById(R.id.media_title);
            sourceView = (TextView) findViewById(R.id.media_source);
            controlsView = findViewById(R.id.media_controls);
            seekBar = (SeekBar) findViewById(R.id.media_seek);
            elapsedView = (TextView) findViewById(R.id.media_elapsed);
            durationView = (TextView) findViewById(R.id.media_duration);
            liveBadge = (TextView) findViewById(R.id.media_live_badge);
            rewindButton = (Button) findViewById(R.id.media_rewind);
            playPauseButton = (Button) findViewById(R.id.media_play_pause);
            forwardButton = (Button) findViewById(R.id.media_forward);
            optionsButton = (Button) findViewById(R.id.media_options);
            stopButton = (Button) findViewById(R.id.media_stop);
            optionsPanel = findViewById(R.id.media_options_panel);
            technicalInfoView = (TextView) findViewById(R.id.media_technical_info);
            aspectButton = (Button) findViewById(R.id.media_aspect);
            speedButton = (Button) findViewById(R.id.media_speed);
            qualityButton = (Button) findViewById(R.id.media_quality);
            audioButton = (Button) findViewById(R.id.media_audio_track);
            subtitleButton = (Button) findViewById(R.id.media_subtitle_track);
            // Each click listener carries an integer that selects its action, so each integer must
            // stay paired with the button shown here.
            rewindButton.setOnClickListener(new ButtonClickListener(this, 4));
            playPauseButton.setOnClickListener(new ButtonClickListener(this, 7));
            forwardButton.setOnClickListener(new ButtonClickListener(this, 8));
            optionsButton.setOnClickListener(new ButtonClickListener(this, 9));
            stopButton.setOnClickListener(new ButtonClickListener(this, 10));
            recoveryButton.setOnClickListener(new ButtonClickListener(this, 11));
            aspectButton.setOnClickListener(new ButtonClickListener(this, 0));
            speedButton.setOnClickListener(new ButtonClickListener(this, 1));
            qualityButton.setOnClickListener(new ButtonClickListener(this, 2));
            audioButton.setOnClickListener(new ButtonClickListener(this, 3));
            subtitleButton.setOnClickListener(new ButtonClickListener(this, 5));
            ((Button) findViewById(R.id.media_options_close)).setOnClickListener(new ButtonClickListener(this, 6));
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
            // The seek bar and every control button get the same kind of focus listener, built
            // with the same integer.
            List focusViews = ArrayUtils.listOf(new View[]{seekBar, rewindButton, playPauseButton, forwardButton,
                    speedButton, aspectButton, qualityButton, audioButton, subtitleButton, optionsButton, stopButton});
            for (Object item : focusViews) {
                ((View) item).setOnFocusChangeListener(new FocusListenerAdapter(this, 2));
            }
            // A weak reference lets the static holder point at this activity without keeping it
            // alive after destruction.
            SessionState.currentRef = new WeakReference<>(this);
            queueIntent(getIntent());
            handler.post(initialLoadTask);
            return;
        }
        finish();
    }

    /**
     * Cancels every posted task and clears queued work before the player is released, so nothing
     * runs against a released player. The static current reference is cleared only if it still
     * points here, since a newer instance may already have replaced it.
     */
    @Override
    public final void onDestroy() {
        handler.removeCallbacks(initialLoadTask);
        handler.removeCallbacks(autoHideTask);
        handler.removeCallbacks(showControlsTask);
        handler.removeCallbacks(seekAwaitTask);
        handler.removeCallbacks(seekSettleTask);
        handler.removeCallbacks(retryLoadTask);
        pendingStatusSeekMs = null;
        cancelHeldSeek();
        cancelRetry();
        cancelRecreate();
        pendingIntents.clear();
        pendingRecreateSeek = null;
        // The surface callback is removed only when the view still renders to a SurfaceView with a
        // holder.
        SurfaceCallback callback = surfaceCallback;
        if (callback != null) {
            View videoSurfaceView = playerView.getVideoSurfaceView();
            SurfaceView surfaceView;
            if (videoSurfaceView instanceof SurfaceView) {
                surfaceView = (SurfaceView) videoSurfaceView;
            } else {
                surfaceView = null;
            }
            if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                if (holder != null) {
                    holder.removeCallback(callback);
                }
            }
            surfaceCallback = null;
        }
        String id = sessionId;
        long revision = commandRevision;
        boolean wasActive;
        // SessionState.lock guards the current reference and the owning session, so the
        // compare-and-clear below happens as one step against other users of the lock.
        synchronized (SessionState.lock) {
            if (SessionState.currentRef.get() == this) {
                SessionState.currentRef.clear();
            }
            PlaybackCommand key = new PlaybackCommand(revision, id == null ? "" : id);
            // The registry entry is released only when SessionState.session equals this activity's
            // id and revision. Otherwise the session is left to whoever owns it now.
            wasActive = id != null && Objects.equals(SessionState.session, key);
            if (wasActive) {
                SessionState.session = null;
            }
        }
        // The player is released in every case, whether or not this activity still owned the
        // session.
        releasePlayer();
        if (wasActive) {
            String current = sessionId;
            if (current != null) {
                PlaybackStatusRegistry.INSTANCE.reset(current, commandRevision);
                SessionRegistry.INSTANCE.release(current);
            }
        }
        super.onDestroy();
    }

    /**
     * setIntent keeps getIntent current, and the new intent goes through the same queue as the
     * launching one.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        queueIntent(intent);
    }

    /**
     * Reapplies ORIGINAL sizing and restores focus to the controls when the window regains focus.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A null controlsView means onCreate finished without building the layout.
        if (controlsView == null) {
            return;
        }
        // ORIGINAL mode sizes the view in a task posted after layout, so it is redone whenever
        // focus returns.
        if (hasFocus && aspectMode == ResizeMode.ORIGINAL) {
            applyAspectMode();
        }
        // When focus returns with the controls up and nothing in them focused, the seek bar is
        // targeted while playing and the buttons otherwise. showControlsTask applies the target
        // after 150 ms.
        if (hasFocus && controlsVisible && !optionsOpen) {
            if (!controlsView.hasFocus()) {
                Player current = player;
                focusTarget = current != null && current.isPlaying() ? SeekMode.SEEK : SeekMode.ACTIONS;
                handler.removeCallbacks(showControlsTask);
                handler.postDelayed(showControlsTask, 150L);
            }
        }
    }

    /**
     * Ignored in ERROR or without media. An ended item restarts from its default position, and the
     * controls are shown without moving focus.
     */
    public final void play() {
        Player current = player;
        if (current == null) {
            return;
        }
        PlaybackState3 state = playbackState;
        if (state != PlaybackState3.ERROR && currentMedia != null) {
            if (state == PlaybackState3.ENDED) {
                current.seekToDefaultPosition();
            }
            current.play();
            showControls(SeekMode.NONE);
        }
    }

    /**
     * Resets the panel, track selections and timing for new media, fills the header, shows the
     * buffering status and reports the load. It then sets the HTTP headers and hands the item to
     * the player with play-when-ready. Without a player, only the UI and fields change and nothing
     * is prepared.
     */
    public final void load(PlaybackSession media, long startPositionMs) {
        optionsOpen = false;
        optionsPanel.setVisibility(View.GONE);
        currentMedia = media;
        pendingInfo = null;
        applyAspectMode();
        playbackState = PlaybackState3.BUFFERING;
        lastFocusTarget = SeekMode.SEEK;
        // Both timestamps use elapsedRealtime, which also counts deep sleep and ignores wall-clock
        // changes, so intervals measured from them stay consistent.
        lastStateChangeAtMs = loadStartedAtMs = SystemClock.elapsedRealtime();
        this.startPositionMs = startPositionMs;
        selectedVideoTrack = -1;
        selectedAudioTrack = -1;
        selectedSubtitleTrack = -1;
        String title = sanitizeTitle(media.title);
        if (StringUtils.isBlank(title)) {
            title = getString(R.string.media_unknown_title);
        }
        titleView.setText(title);
        String protocol = media.protocol;
        if (StringUtils.isBlank(protocol)) {
            protocol = getString(R.string.app_name);
        }
        sourceView.setText(getString(R.string.media_source_format, protocol));
        headerView.setVisibility(View.VISIBLE);
        stopButton.setText(R.string.media_action_stop);
        // Zero progress and zero duration disable seeking until the player reports a real
        // duration.
        updateProgress(0L, 0L);
        // initialLoadTask is removed before it is posted again, so each load leaves a single
        // pending run.
        handler.removeCallbacks(initialLoadTask);
        handler.post(initialLoadTask);
        reportEvent(new SessionEvent(1, startPositionMs, media));
        showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
        setControlsVisible(true);
        DefaultHttpDataSource.Factory httpFactory = httpDataSourceFactory;
        String mimeType = media.mimeType;
        Header userAgent = new Header("User-Agent", "MEDIARECEIVER/0.1 UPnP/1.0 DLNADOC/1.50");
        if (StringUtils.isBlank(mimeType)) {
            mimeType = null;
        }
        String accept;
        if (mimeType != null) {
            accept = mimeType.concat(",*/*;q=0.8");
        } else {
            accept = null;
        }
        if (accept == null) {
            accept = "";
        }
        String acceptValue = StringUtils.isBlank(accept) ? "video/*,audio/*;q=0.9,*/*;q=0.8" : accept;
        // Accept-Encoding "identity" asks the server to send the body uncompressed.
        LinkedHashMap headers = Ranges.linkedMapOf(userAgent, new Header("Accept", acceptValue),
                new Header("Accept-Encoding", "identity"), new Header("Connection", "keep-alive"));
        // The factory's default headers are replaced as a whole, for the requests that follow.
        httpFactory.setDefaultRequestProperties(headers);
        Player current = player;
        if (current != null) {
            // The metadata uses the raw title, not the sanitized one, and sends null when it is
            // blank.
            String metadataTitle = media.title;
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(StringUtils.isBlank(metadataTitle) ? null : metadataTitle).build();
            Uri uri = Uri.parse(media.uri);
            String itemMimeType = media.mimeType;
            if (StringUtils.isBlank(itemMimeType)) {
                itemMimeType = null;
            }
            // A blank MIME type becomes null, so the player detects the format itself. A negative
            // start position clamps to 0.
            current.setMediaItem(new MediaItem.Builder().setMediaId("").setUri(uri).setMimeType(itemMimeType)
                    .setMediaMetadata(metadata).build(), Ranges.coerceAtLeast(startPositionMs, 0L));
            current.prepare();
            current.setPlayWhenReady(true);
        }
    }

    /**
     * With a player, the intent is handled at once. Otherwise it waits in pendingIntents, and a
     * new LOAD discards everything queued before it along with any pending retry, recreate or
     * recreate seek. A copy of the intent is queued before player creation is attempted.
     */
    public final void queueIntent(Intent intent) {
        if (player != null) {
            handleIntent(intent);
            return;
        }
        boolean isLoad = Objects.equals(intent.getAction(), "com.ralsatro.receiver.playback.LOAD");
        if (isLoad) {
            cancelRetry();
            cancelRecreate();
            pendingRecreateSeek = null;
            pendingIntents.clear();
        }
        pendingIntents.addLast(new Intent(intent));
        initializePlayerWhenSurfaceReady();
    }

    /**
     * Releases the media session first, ignoring any exception it throws. Both listeners and the
     * view are then detached before the player is released. Afterwards player and session are
     * null, which initializePlayer takes as a signal to build new ones.
     */
    public final void releasePlayer() {
        MediaSession currentSession = session;
        if (currentSession != null) {
            try {
                currentSession.release();
            } catch (Exception e) {
            }
        }
        session = null;
        Player listening = player;
        if (listening != null) {
            listening.removeListener(playerListener);
        }
        ExoPlayer collecting = player;
        if (collecting != null) {
            collecting.removeAnalyticsListener(analyticsListener);
        }
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        Player released = player;
        if (released != null) {
            released.release();
        }
        player = null;
    }

    /**
     * The label follows isPlaying alone, and the button is enabled only in READY or ENDED.
     * Auto-hide stays scheduled only while the player is ready, set to play and actually playing;
     * in every other case the pending hide is cancelled, so the controls stay up while buffering
     * or paused.
     */
    public final void updatePlayPauseButton() {
        Player current = player;
        PlaybackState3 state = playbackState;
        boolean playWhenReady = current != null && current.getPlayWhenReady();
        boolean playing = current != null && current.isPlaying();
        PlayPauseIcon icon = playing ? PlayPauseIcon.PAUSE : PlayPauseIcon.PLAY;
        boolean keepAutoHide = state == PlaybackState3.READY && playWhenReady && playing;
        playPauseButton.setText(icon == PlayPauseIcon.PAUSE ? R.string.media_action_pause
                : R.string.media_action_play);
        PlaybackState3 currentState = playbackState;
        playPauseButton.setEnabled(currentState == PlaybackState3.READY || currentState == PlaybackState3.ENDED);
        if (keepAutoHide) {
            scheduleAutoHide();
        } else {
            handler.removeCallbacks(autoHideTask);
        }
    }

    /**
     * Always cancels the pending hide, then reposts it 10 s ahead only while playing in READY with
     * the options closed, so each call restarts the full delay.
     */
    public final void scheduleAutoHide() {
        handler.removeCallbacks(autoHideTask);
        Player current = player;
        if (current != null && current.isPlaying() && playbackState == PlaybackState3.READY && !optionsOpen) {
            handler.postDelayed(autoHideTask, 10000L);
        }
    }

    /**
     * Jumps by offsetMs within [0, duration]. From 5000 ms, -10000 lands on 0, and near the end
     * +10000 stops at the duration. The bar moves to the target right away instead of waiting for
     * the player. Items that are not seekable, or whose duration is unknown, stay where they are,
     * but the controls are still shown.
     */
    public final void seekBy(long offsetMs) {
        Player current = player;
        if (current == null) {
            return;
        }
        long duration = sanitizeDuration(current.getDuration());
        if (duration > 0L && current.isCurrentMediaItemSeekable()) {
            long target = Ranges.coerceIn(current.getCurrentPosition() + offsetMs, 0L,
                    Ranges.coerceAtLeast(duration, 0L));
            seekTo(current, target);
            updateProgress(target, duration);
            showControls(SeekMode.NONE);
            return;
        }
        showControls(SeekMode.NONE);
    }

    /**
     * Moves a pending target rather than the player: each accepted step updates pendingSeekMs and
     * the progress display, then pushes the release task 5 s ahead. A key-up runs that task sooner
     * through dispatchKeyEvent.
     */
    public final void seekHeld(KeyEvent event, boolean forward) {
        Player current = player;
        if (current == null) {
            return;
        }
        long duration = sanitizeDuration(current.getDuration());
        if (duration > 0L && current.isCurrentMediaItemSeekable()) {
            // The first step of a hold has no earlier time, so it is never throttled.
            long sinceLast = lastKeyEventTime == 0L ? Long.MAX_VALUE
                    : Ranges.coerceAtLeast(event.getEventTime() - lastKeyEventTime, 0L);
            // Auto-repeats arriving within 350 ms of the last step are dropped, while the first
            // press, with repeat count 0, always steps.
            if (event.getRepeatCount() != 0 && sinceLast < 350L) {
                return;
            }
            long heldFor = Ranges.coerceAtLeast(event.getEventTime() - event.getDownTime(), 0L);
            lastKeyEventTime = event.getEventTime();
            Long pending = pendingSeekMs;
            // Steps build on the pending target, so three quick forward steps of 10 s from 60000
            // ms reach 90000 ms before any seek happens.
            long base = pending != null ? pending.longValue() : current.getCurrentPosition();
            // Longer holds seek in bigger steps.
            long step;
            // The first press, and holds under 2 s, step 10 s; holds of 2 to 5 s step 30 s; holds
            // of 5 s or more step 60 s. For example, a key held 3 s moving forward from 60000 ms
            // gives 90000 ms, which is then clamped to the duration.
            if (event.getRepeatCount() != 0 && heldFor >= 2000L) {
                if (heldFor < 5000L) {
                    step = 30000L;
                } else {
                    step = 60000L;
                }
            } else {
                step = 10000L;
            }
            long target = Ranges.coerceIn(base + (!forward ? -step : step), 0L, Ranges.coerceAtLeast(duration, 0L));
            pendingSeekMs = target;
            updateProgress(target, duration);
            showControls(SeekMode.NONE);
            handler.removeCallbacks(seekReleaseTask);
            handler.postDelayed(seekReleaseTask, 5000L);
        }
    }

    /**
     * Records whether playback should continue after the seek: true when the player is playing or
     * set to play. Otherwise it seeks within the current item and, when resuming, asks the player
     * to play again.
     */
    public final void seekTo(Player current, long positionMs) {
        boolean playing = current.isPlaying();
        boolean playWhenReady = current.getPlayWhenReady();
        boolean resume = playing || playWhenReady;
        resumeAfterSeek = resume;
        if (resume) {
            int sdk = Build.VERSION.SDK_INT;
            PlaybackSession media = currentMedia;
            String protocol;
            if (media != null) {
                protocol = media.protocol;
            } else {
                protocol = null;
            }
            // Old devices recreate the player to seek a playing DLNA stream.
            if (sdk <= 23 && (protocol == null ? "" : protocol).equalsIgnoreCase("DLNA")) {
                PlaybackSession recreateMedia = currentMedia;
                if (recreateMedia != null) {
                    // The generation and revision in force now are handed to the recreate task
                    // with the media.
                    long generation = loadGeneration;
                    long revision = commandRevision;
                    // Cleared because load already sets play-when-ready on the rebuilt player.
                    resumeAfterSeek = false;
                    AppLogger.info("MediaPlayback",
                            "Recreating legacy DLNA player for seek targetMs=" + positionMs + " sdk=" + sdk);
                    // The target is clamped to at least 0 and tagged with the current
                    // loadGeneration, so a LOAD arriving before the rebuild voids it.
                    pendingRecreateSeek = new PendingRecreateSeek(recreateMedia, loadGeneration,
                            Ranges.coerceAtLeast(positionMs, 0L));
                    releasePlayer();
                    playbackState = PlaybackState3.BUFFERING;
                    showStatus(R.string.media_status_buffering, R.string.media_status_buffering_detail, true, false);
                    // Any earlier recreate is cancelled first, so only one is pending. While
                    // legacyRecreateTask is set, initializePlayerWhenSurfaceReady will not create
                    // a player.
                    cancelRecreate();
                    LegacyRecreateTask task = legacyRecreateTask =
                            new LegacyRecreateTask(this, generation, revision, recreateMedia);
                    String recreateProtocol = recreateMedia.protocol;
                    // This test repeats the branch condition, so the task runs after 500 ms here.
                    handler.postDelayed(task, sdk <= 23 && recreateProtocol.equalsIgnoreCase("DLNA") ? 500L : 0L);
                }
                return;
            }
        }
        // Seeks within the current item index, so the player stays on the same item.
        current.seekTo(current.getCurrentMediaItemIndex(), positionMs);
        if (resumeAfterSeek) {
            Player active = player;
            if (active != null) {
                active.setPlayWhenReady(true);
                active.play();
            }
        }
    }

    /**
     * Lists the selectable tracks of one type from the player's current track groups. Only groups
     * of that type are used, and within them only tracks the device reports as supported, each
     * paired with its group, its index and a label. Choices whose label was already seen are
     * dropped, keeping the first. Video choices are then sorted with SortComparators(4), and other
     * types keep track order.
     */
    public final List collectTracks(int trackType) {
        Player current = player;
        Tracks trackList;
        Iterable groups;
        if (current != null && (trackList = current.getCurrentTracks()) != null) {
            groups = trackList.getGroups();
        } else {
            groups = null;
        }
        // Without a player or tracks, the loops see nothing and an empty list is returned.
        Iterable source = groups == null ? Collections.emptyList() : groups;
        ArrayList choices = new ArrayList(10);
        ArrayList<Tracks.Group> matching = new ArrayList<>();
        for (Object item : source) {
            if (((Tracks.Group) item).getMediaTrackGroup().type == trackType) {
                matching.add((Tracks.Group) item);
            }
        }
        for (Tracks.Group group : matching) {
            int length = group.length;
            for (int index = 0; index < length; index++) {
                if (group.isTrackSupported(index)) {
                    Format format = group.getTrackFormat(index);
                    // number is the 1-based position among the supported tracks seen so far, and
                    // it numbers the fallback label of an unnamed track.
                    int number = choices.size() + 1;
                    String label;
                    if (trackType == 2) {
                        int height = format.height;
                        // A height of 2160 or more shows as "4K", 1080 shows as "1080p" and 0 adds
                        // nothing. A bitrate of 5000000 shows as "5.0 Mbps", giving "1080p · 5.0
                        // Mbps".
                        String resolution = height >= 2160 ? "4K" : height > 0 ? height + "p" : null;
                        int bitrate = format.bitrate;
                        Integer bitrateValue = bitrate > 0 ? Integer.valueOf(bitrate) : null;
                        label = Lists.joinToString(ArrayUtils.listOfNotNull(new String[]{resolution,
                                        bitrateValue != null
                                                ? String.format("%.1f Mbps", bitrateValue.intValue() / 1E06F)
                                                : null}),
                                " \u00b7 ", null, null, null, 62);
                        if (StringUtils.isBlank(label)) {
                            label = getString(R.string.media_track_unknown, Integer.valueOf(number));
                        }
                    } else {
                        String language = format.language;
                        String languageName = null;
                        if (language != null && !StringUtils.isBlank(language)) {
                            try {
                                // The language tag is turned into its display name in the default
                                // locale, so "de" shows as "German" under an English locale. Any
                                // throwable here just drops the name.
                                languageName = Locale.forLanguageTag(language).getDisplayLanguage();
                            } catch (Throwable e) {
                                languageName = null;
                            }
                            if (languageName == null || StringUtils.isBlank(languageName)) {
                                languageName = null;
                            }
                        }
                        String trackLabel = format.label;
                        if (trackLabel == null || StringUtils.isBlank(trackLabel)) {
                            trackLabel = null;
                        }
                        // distinct removes repeats, so a track label equal to the language name
                        // appears once, for example "English · AAC".
                        label = Lists.joinToString(Lists.distinct(ArrayUtils.listOfNotNull(
                                new String[]{trackLabel, languageName, codecLabel(format)})),
                                " \u00b7 ", null, null, null, 62);
                        if (StringUtils.isBlank(label)) {
                            label = getString(R.string.media_track_unknown, Integer.valueOf(number));
                        }
                    }
                    choices.add(new TrackChoice(group, index, label));
                }
            }
        }
        List built = choices;
        // Video choices with the same resolution and bitrate label collapse to the first one
        // before sorting.
        if (trackType == 2) {
            HashSet<String> seen = new HashSet<>();
            ArrayList<Object> unique = new ArrayList<>();
            ListIterator iterator = built.listIterator(0);
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (seen.add(((TrackChoice) item).label)) {
                    unique.add(item);
                }
            }
            return Lists.sortedWith(new SortComparators(4), unique);
        }
        // Other types drop repeated labels but keep the order in which the tracks appeared.
        HashSet<String> seen = new HashSet<>();
        ArrayList<Object> unique = new ArrayList<>();
        ListIterator iterator = built.listIterator(0);
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (seen.add(((TrackChoice) item).label)) {
                unique.add(item);
            }
        }
        return unique;
    }
}
