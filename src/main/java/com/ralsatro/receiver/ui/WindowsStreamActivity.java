/*
 * Shows a mirrored Windows screen. It reads a session id and stream settings from the launching
 * intent, stacks a TextureView, an ImageView, a cursor overlay and a status label full-screen, and
 * starts UDP receivers for video, PCM audio and cursor updates. JPEG video goes to a receiver
 * started at once, while H.264 needs a valid Surface from the TextureView, so it starts either in
 * applyIntent, when a surface already exists, or later in onSurfaceTextureAvailable. Video-side
 * cleanup runs on one executor thread. stopPlayback closes every receiver and resets shared frame
 * state; onNewIntent runs it before reapplying an intent, and onDestroy runs it before shutting
 * the executor and releasing the surface and the session.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;
import android.view.WindowManager;

import com.ralsatro.receiver.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.core.SessionRegistry;
import app.core.UnitValue;
import app.core.CursorView;
import app.core.NamedThreadFactory;
import app.core.WindowsStreamReceiver;
import app.core.CastNetUtils;
import app.core.ValueSupplier;
import app.core.CursorListener;
import app.core.TaskRunnable;
import app.core.MediaUtil;
import app.core.WindowsPcmReceiver;
import app.core.ActivityHolder;
import app.core.StreamActivityAction;
import app.core.FrameSink;
import app.core.DefaultValues;
import app.core.VideoDecoder;
import app.core.StreamConfig;
import app.core.AppLogger;
import kotlin.jvm.functions.Function0;
import app.core.FrameQueue;
import app.core.DialogButton;
import app.core.DialogFocus;
import app.core.LambdaBase;
import app.core.Failure;
import app.core.StringUtils;
import app.core.SessionStore;

public final class WindowsStreamActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Assigned 0 in the static initializer below.
     */
    public static final int DEFAULT_FLAGS;
    public Dialog exitDialog;
    public TextureView textureView;
    public ImageView imageView;
    public CursorView cursorView;
    public TextView statusView;
    public WindowsStreamReceiver jpegPlayer;
    public WindowsStreamReceiver h264Player;
    public WindowsPcmReceiver pcmPlayer;
    public WindowsStreamReceiver cursorPlayer;
    /**
     * Recycled and cleared by stopPlayback.
     */
    public Bitmap lastFrame;
    public VideoDecoder decoderState;
    /**
     * Records the surface handed to startH264Playback; cleared when the texture is destroyed.
     */
    public Surface h264Surface;
    /**
     * Surface built from the TextureView's SurfaceTexture and owned here: released before
     * replacement, on texture destruction and in onDestroy.
     */
    public Surface surface;
    /**
     * Both timestamps go back to 0 on each stopPlayback.
     */
    public long videoTimestamp;
    public long audioTimestamp;
    /**
     * Set only after the registry reports the id active; onDestroy releases it from the store.
     */
    public String sessionId;
    // Single worker; when the queue is full the oldest pending task is discarded
    public final ThreadPoolExecutor videoExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), new NamedThreadFactory(13), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Placeholder until applyIntent replaces it: zero size, fps and ports, and an empty key.
     */
    public StreamConfig streamConfig = new StreamConfig(55100, "Windows screen", "application/x-ralsatro-jpeg", 0, 0, 0, 0, 0, new byte[0]);
    /**
     * Reset to DefaultValues.NONE on each stopPlayback.
     */
    public Object playbackLock = DefaultValues.NONE;
    /**
     * Replaced by a fresh two-slot queue on each stopPlayback instead of being cleared.
     */
    public FrameQueue frameQueue = new FrameQueue(2);

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Returns false when the session id is missing or inactive or the key is not 32 bytes;
     * onCreate then finishes, while onNewIntent ignores the result. Views must already exist,
     * since each one is checked before use.
     */
    public final boolean applyIntent(Intent intent) {
        String sessionId = intent.getStringExtra("windows_session_id");
        if (sessionId == null) return false;
        if (!SessionRegistry.store.isActive(sessionId)) return false;
        this.sessionId = sessionId;
        // Video defaults to 55100 like the placeholder config; the other numeric extras default to
        // 0, and for the audio and cursor ports 0 means no receiver is started.
        int videoPort = intent.getIntExtra("windows_video_port", 55100);
        String title = intent.getStringExtra("windows_title");
        if (title == null) {
            title = "";
        }
        // A missing or blank title becomes "Windows screen", so an extra of "  " shows that
        // default name.
        String name = StringUtils.isBlank(title) ? "Windows screen" : title;
        String requestedMimeType = intent.getStringExtra("windows_mime_type");
        if (requestedMimeType == null) {
            requestedMimeType = "";
        }
        // A missing or blank type falls back to the JPEG type, so the JPEG path runs by default.
        String mimeType = StringUtils.isBlank(requestedMimeType) ? "application/x-ralsatro-jpeg" : requestedMimeType;
        int width = intent.getIntExtra("windows_width", 0);
        int height = intent.getIntExtra("windows_height", 0);
        int fps = intent.getIntExtra("windows_fps", 0);
        int audioPort = intent.getIntExtra("windows_audio_port", 0);
        int cursorPort = intent.getIntExtra("windows_cursor_port", 0);
        byte[] udpAuthenticationKey = intent.getByteArrayExtra("windows_udp_authentication_key");
        if (udpAuthenticationKey == null) {
            udpAuthenticationKey = new byte[0];
        }
        streamConfig = new StreamConfig(videoPort, name, mimeType, width, height, fps, audioPort, cursorPort, udpAuthenticationKey);
        // The UDP streams require a 32-byte authentication key
        if (udpAuthenticationKey.length != 32) return false;
        CursorView cursorView = this.cursorView;
        if (cursorView == null) {
            MediaUtil.throwUninitialized("cursorView");
            // If throwUninitialized ever returns, throw null still stops here with a
            // NullPointerException; the same pattern guards every view below.
            throw null;
        }
        // Zero or negative widths fall back to 1920, so a missing extra gives 1920 and 1280 stays
        // 1280.
        cursorView.setSourceWidth(width > 0 ? width : 1920);
        CursorView cursorView2 = this.cursorView;
        if (cursorView2 == null) {
            MediaUtil.throwUninitialized("cursorView");
            throw null;
        }
        // Reads back the height just stored in streamConfig; 0 falls back to 1080.
        int configHeight = this.streamConfig.height;
        cursorView2.setSourceHeight(configHeight > 0 ? configHeight : 1080);
        TextView textView = this.statusView;
        if (textView == null) {
            MediaUtil.throwUninitialized("statusView");
            throw null;
        }
        textView.setText(getString(R.string.windows_waiting_named, new Object[]{this.streamConfig.name}));
        TextView textView2 = this.statusView;
        if (textView2 == null) {
            MediaUtil.throwUninitialized("statusView");
            throw null;
        }
        textView2.setVisibility(View.VISIBLE);
        ImageView imageView = this.imageView;
        if (imageView == null) {
            MediaUtil.throwUninitialized("imageView");
            throw null;
        }
        String jpegMimeType = this.streamConfig.mimeType;
        MediaUtil.checkNotNullParameter(jpegMimeType, "mimeType");
        // Three JPEG type aliases, compared case-insensitively, so "IMAGE/JPEG" also matches.
        boolean z = jpegMimeType.equalsIgnoreCase("application/x-ralsatro-jpeg")
                || jpegMimeType.equalsIgnoreCase("application/x-mirrorhub-jpeg")
                || jpegMimeType.equalsIgnoreCase("image/jpeg");
        // Visible (0) for JPEG types, gone (8) otherwise.
        imageView.setVisibility(z ? 0 : 8);
        TextureView textureView = this.textureView;
        if (textureView == null) {
            MediaUtil.throwUninitialized("textureView");
            throw null;
        }
        String videoMimeType = this.streamConfig.mimeType;
        MediaUtil.checkNotNullParameter(videoMimeType, "mimeType");
        boolean z2 = videoMimeType.equalsIgnoreCase("application/x-ralsatro-h264")
                || videoMimeType.equalsIgnoreCase("application/x-mirrorhub-h264")
                || videoMimeType.equalsIgnoreCase("video/avc");
        // The texture is shown only for the three H.264 aliases above, so an unsupported type
        // hides both video views.
        textureView.setVisibility(z2 ? 0 : 8);
        StreamConfig streamConfig11 = this.streamConfig;
        int configAudioPort = streamConfig11.audioPort;
        // Marker result; each start below is wrapped so a failure is logged rather than thrown,
        // and the receiver is still stored so stopPlayback closes it.
        Object success = UnitValue.INSTANCE;
        // Audio starts only for a positive port.
        if (configAudioPort > 0) {
            byte[] bArr = streamConfig11.udpAuthenticationKey;
            WindowsPcmReceiver windowsPcmReceiver = new WindowsPcmReceiver(configAudioPort, bArr);
            Object result;
            try {
                windowsPcmReceiver.start();
                result = success;
            } catch (Throwable th) {
                result = new Failure(th);
            }
            Throwable error = LambdaBase.exceptionOrNull(result);
            if (error != null) {
                AppLogger.error("WindowsPlayback", "PCM start failed", error);
            }
            this.pcmPlayer = windowsPcmReceiver;
        }
        StreamConfig streamConfig15 = this.streamConfig;
        int i = streamConfig15.cursorPort;
        if (i > 0) {
            CursorView cursorView3 = this.cursorView;
            if (cursorView3 == null) {
                MediaUtil.throwUninitialized("cursorView");
                throw null;
            }
            // Listener that forwards each cursor state to the cursor view's update method.
            CursorListener cursorListener = new CursorListener(1, cursorView3, CursorView.class, "update",
                    "update(Lcom/ralsatro/receiver/function/windows/WindowsCursorReceiver$CursorState;)V", 0, 3);
            byte[] bArr2 = streamConfig15.udpAuthenticationKey;
            WindowsStreamReceiver windowsStreamReceiver = new WindowsStreamReceiver(i, bArr2, cursorListener);
            Object result;
            try {
                windowsStreamReceiver.start();
                result = success;
            } catch (Throwable th2) {
                result = new Failure(th2);
            }
            Throwable error = LambdaBase.exceptionOrNull(result);
            if (error != null) {
                AppLogger.error("WindowsPlayback", "Cursor start failed", error);
            }
            this.cursorPlayer = windowsStreamReceiver;
        }
        // The null check stops a second JPEG receiver from being opened on the same port.
        if (StreamConfig.isJpeg(this.streamConfig.mimeType)) {
            if (this.jpegPlayer == null) {
                StreamConfig streamConfig17 = this.streamConfig;
                int i2 = streamConfig17.videoPort;
                FrameSink frameSink = new FrameSink(this, 0);
                byte[] bArr3 = streamConfig17.udpAuthenticationKey;
                WindowsStreamReceiver windowsStreamReceiver2 = new WindowsStreamReceiver(i2, bArr3, frameSink);
                // Starts as success and is replaced only if start throws.
                Object result = success;
                try {
                    windowsStreamReceiver2.start();
                } catch (Throwable th3) {
                    result = new Failure(th3);
                }
                Throwable error = LambdaBase.exceptionOrNull(result);
                if (error != null) {
                    AppLogger.error("WindowsPlayback", "JPEG start failed", error);
                }
                this.jpegPlayer = windowsStreamReceiver2;
            }
        } else {
            // H.264 starts now only with a valid existing surface and returns early; otherwise it
            // waits for onSurfaceTextureAvailable.
            if (StreamConfig.isH264(this.streamConfig.mimeType)) {
                Surface surface = this.surface;
                if (surface != null && surface.isValid()) {
                    Surface surface2 = this.surface;
                    MediaUtil.checkNotNullValue(surface2);
                    startH264Playback(surface2);
                    return true;
                }
            }
            String streamMimeType = this.streamConfig.mimeType;
            MediaUtil.checkNotNullParameter(streamMimeType, "mimeType");
            // A type that is neither H.264 nor JPEG only changes the status text; the method still
            // returns true so the activity stays open.
            if (!StreamConfig.isH264(streamMimeType) && !StreamConfig.isJpeg(streamMimeType)) {
                TextView textView3 = this.statusView;
                if (textView3 == null) {
                    MediaUtil.throwUninitialized("statusView");
                    throw null;
                }
                textView3.setText(R.string.windows_unsupported);
            }
        }
        return true;
    }

    /**
     * Idempotent through the null check, since both applyIntent and onSurfaceTextureAvailable may
     * call it for the same stream.
     */
    public final void startH264Playback(Surface surface) {
        if (this.h264Player != null) return;
        this.h264Surface = surface;
        StreamConfig streamConfig = this.streamConfig;
        int i = streamConfig.videoPort;
        // FrameSink is built with 1 here and with 0 in the JPEG path.
        FrameSink frameSink = new FrameSink(this, 1);
        byte[] bArr = streamConfig.udpAuthenticationKey;
        // Takes an extra byte argument that the JPEG and cursor receivers are not given.
        WindowsStreamReceiver windowsStreamReceiver = new WindowsStreamReceiver(i, bArr, frameSink, (byte) 0);
        Object result;
        try {
            windowsStreamReceiver.start();
            result = UnitValue.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable error = LambdaBase.exceptionOrNull(result);
        if (error != null) {
            AppLogger.error("WindowsPlayback", "H.264 start failed", error);
        }
        // Stored even after a failed start, so stopPlayback and texture destruction still close
        // it.
        this.h264Player = windowsStreamReceiver;
    }

    /**
     * Each receiver is closed and its field nulled, so a later applyIntent or startH264Playback
     * builds new ones instead of returning early.
     */
    public final void stopPlayback() {
        WindowsStreamReceiver windowsStreamReceiver = this.jpegPlayer;
        if (windowsStreamReceiver != null) {
            windowsStreamReceiver.close();
        }
        this.jpegPlayer = null;
        WindowsStreamReceiver windowsStreamReceiver2 = this.h264Player;
        if (windowsStreamReceiver2 != null) {
            windowsStreamReceiver2.close();
        }
        this.h264Player = null;
        WindowsPcmReceiver windowsPcmReceiver = this.pcmPlayer;
        if (windowsPcmReceiver != null) {
            windowsPcmReceiver.close();
        }
        this.pcmPlayer = null;
        WindowsStreamReceiver windowsStreamReceiver3 = this.cursorPlayer;
        if (windowsStreamReceiver3 != null) {
            windowsStreamReceiver3.close();
        }
        this.cursorPlayer = null;
        ImageView imageView = this.imageView;
        if (imageView == null) {
            MediaUtil.throwUninitialized("imageView");
            throw null;
        }
        // The drawable is cleared before the bitmap is recycled, so the ImageView no longer refers
        // to it.
        imageView.setImageDrawable(null);
        Bitmap bitmap = this.lastFrame;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.lastFrame = null;
        // Pending tasks are dropped first, so the cleanup action queued next runs right after any
        // task already executing.
        this.videoExecutor.getQueue().clear();
        runOnVideoThread(new StreamActivityAction(this, 0));
        this.playbackLock = DefaultValues.NONE;
        this.frameQueue = new FrameQueue(2);
        this.videoTimestamp = 0L;
        this.audioTimestamp = 0L;
    }

    /**
     * Tasks run one at a time on the single worker; when the eight-slot queue is full the oldest
     * waiting task is dropped. Any RejectedExecutionException is logged as a warning rather than
     * thrown.
     */
    public final void runOnVideoThread(Function0 task2) {
        try {
            this.videoExecutor.execute(new TaskRunnable(6, task2));
        } catch (RejectedExecutionException unused) {
            AppLogger.warn("WindowsPlayback", "Video task dropped during shutdown");
        }
    }

    @Override
    public final void onBackPressed() {
        // A dialog already showing absorbs the press, so repeated presses never stack dialogs.
        Dialog dialog = this.exitDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Confirm runs StreamActivityAction 1, continue runs ValueSupplier(15), focus starts on
        // the secondary choice, and StreamActivityAction 2 is passed last.
        this.exitDialog = CastNetUtils.showChoiceDialog(this, R.string.mirror_exit_title, R.string.mirror_exit_message,
                new DialogButton(R.string.mirror_exit_confirm, new StreamActivityAction(this, 1)),
                new DialogButton(R.string.mirror_exit_continue, new ValueSupplier(15)),
                null, DialogFocus.SECONDARY, new StreamActivityAction(this, 2));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the display awake while the stream plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity listens for its own texture's surface events, which drive H.264 start and
        // stop.
        TextureView textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        this.textureView = textureView;
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(-16777216);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView = imageView;
        this.cursorView = new CursorView(this);
        TextView textView = new TextView(this);
        textView.setTextColor(-1);
        textView.setTextSize(20.0f);
        textView.setGravity(17);
        textView.setText(getString(R.string.windows_waiting));
        this.statusView = textView;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16777216);
        TextureView textureView2 = this.textureView;
        if (textureView2 == null) {
            MediaUtil.throwUninitialized("textureView");
            throw null;
        }
        // Children are added in order, so the image covers the texture, the cursor covers both and
        // the status text is on top; each fills the parent.
        frameLayout.addView(textureView2, new FrameLayout.LayoutParams(-1, -1));
        ImageView imageView3 = this.imageView;
        if (imageView3 == null) {
            MediaUtil.throwUninitialized("imageView");
            throw null;
        }
        frameLayout.addView(imageView3, new FrameLayout.LayoutParams(-1, -1));
        CursorView cursorView = this.cursorView;
        if (cursorView == null) {
            MediaUtil.throwUninitialized("cursorView");
            throw null;
        }
        frameLayout.addView(cursorView, new FrameLayout.LayoutParams(-1, -1));
        TextView textView5 = this.statusView;
        if (textView5 == null) {
            MediaUtil.throwUninitialized("statusView");
            throw null;
        }
        frameLayout.addView(textView5, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frameLayout);
        ActivityHolder activityHolder = ActivityHolder.INSTANCE;
        // Weak, so the holder does not keep a destroyed activity alive; onDestroy clears it only
        // if it still points here.
        ActivityHolder.activityRef = new WeakReference<>(this);
        Intent intent = getIntent();
        MediaUtil.checkNotNullNamed(intent, "getIntent(...)");
        // Runs after every view exists, since applyIntent uses them all; a rejected intent
        // finishes the activity before the system UI flags are set.
        if (!applyIntent(intent)) {
            finish();
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public final void onDestroy() {
        // Stopping first queues the video cleanup action before shutdown, and shutdown still lets
        // queued tasks run.
        stopPlayback();
        this.videoExecutor.shutdown();
        Surface surface = this.surface;
        if (surface != null) {
            surface.release();
        }
        this.surface = null;
        ActivityHolder activityHolder = ActivityHolder.INSTANCE;
        // Compared by identity, so a reference already replaced by a newer activity is left in
        // place.
        if (ActivityHolder.activityRef.get() == this) {
            ActivityHolder.activityRef.clear();
        }
        // The session is released even if applyIntent returned false after storing the id.
        String sessionId = this.sessionId;
        if (sessionId != null) {
            SessionRegistry.store.release(sessionId);
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        MediaUtil.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        // A missing or inactive id leaves current playback running untouched.
        String stringExtra = intent.getStringExtra("windows_session_id");
        if (stringExtra == null) {
            return;
        }
        SessionStore sessionStore = SessionRegistry.store;
        if (!SessionRegistry.store.isActive(stringExtra)) {
            return;
        }
        // Full stop before reapplying, so receivers bound to the old ports are closed before new
        // ones open.
        stopPlayback();
        applyIntent(intent);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        MediaUtil.checkNotNullParameter(surfaceTexture, "surfaceTexture");
        // The previous surface is released before the new one replaces it.
        Surface surface = new Surface(surfaceTexture);
        Surface surface2 = this.surface;
        if (surface2 != null) {
            surface2.release();
        }
        this.surface = surface;
        String mimeType = this.streamConfig.mimeType;
        MediaUtil.checkNotNullParameter(mimeType, "mimeType");
        // Only H.264 streams use the surface here; a receiver already running makes
        // startH264Playback a no-op.
        if (mimeType.equalsIgnoreCase("application/x-ralsatro-h264")
                || mimeType.equalsIgnoreCase("application/x-mirrorhub-h264")
                || mimeType.equalsIgnoreCase("video/avc")) {
            startH264Playback(surface);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        MediaUtil.checkNotNullParameter(surfaceTexture, "surface");
        // Only the H.264 receiver depends on the surface, so JPEG, audio and cursor receivers keep
        // running.
        WindowsStreamReceiver windowsStreamReceiver = this.h264Player;
        if (windowsStreamReceiver != null) {
            windowsStreamReceiver.close();
        }
        this.h264Player = null;
        this.h264Surface = null;
        // Action 3 is queued on the video thread before the surface is released.
        runOnVideoThread(new StreamActivityAction(this, 3));
        Surface surface = this.surface;
        if (surface != null) {
            surface.release();
        }
        this.surface = null;
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        // Size changes need no handling; only the argument is null-checked.
        MediaUtil.checkNotNullParameter(surfaceTexture, "surface");
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Frame updates need no handling here either.
        MediaUtil.checkNotNullParameter(surfaceTexture, "surface");
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // The same system UI flags as onCreate are set again each time focus returns.
        if (z) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
