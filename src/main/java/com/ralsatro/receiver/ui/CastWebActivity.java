/*
 * Hosts a full-screen WebView that plays a cast web page for a session held in SessionRegistry.
 * onCreate stacks the WebView, a progress bar and a status text in a black FrameLayout and
 * registers the activity in CastWebHolder through a weak reference. It then passes the launch
 * intent to startCast, which checks the session and URL before loading; onNewIntent reuses that
 * path. The Chrome and WebView clients receive this activity. onDestroy tears the WebView down and
 * releases the session.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.WindowManager;

import com.ralsatro.receiver.R;

import java.lang.ref.WeakReference;

import app.core.ActivityActionListener;
import app.core.AppLogger;
import app.core.AudioTrackHelper;
import app.core.CastNetUtils;
import app.core.CastWebChromeClient;
import app.core.CastWebHolder;
import app.core.CastWebViewClient;
import app.core.DialogButton;
import app.core.DialogFocus;
import app.core.Failure;
import app.core.SessionRegistry;
import app.core.StreamParser;
import app.core.StringMatcher;
import app.core.StringUtils;
import app.core.ValueSupplier;

public final class CastWebActivity extends Activity {

    public static final int DEFAULT_FLAGS = 0;

    public WebView webView;
    public FrameLayout rootLayout;
    /**
     * Never assigned a non-null value in this class; hideCustomView removes the view and clears
     * both fields together.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public ProgressBar progressBar;
    public TextView statusView;
    /**
     * Session claimed by this activity and released in onDestroy; stays null when startCast
     * rejects the intent before claiming it.
     */
    public String sessionId;
    /**
     * Kept so that repeated key presses do not stack a second exit dialog.
     */
    public Dialog exitDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while content plays, since playback may run with no user input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        this.rootLayout = root;

        WebView webView = new WebView(this);
        webView.setBackgroundColor(0xFF000000);
        // Scripts, DOM storage and autoplay without a gesture are enabled for the cast page; file
        // access, content access and script-opened windows are turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(-1);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setMixedContentMode(1);
        // AudioTrackHelper adjusts the settings only from API level 26 up.
        if (Build.VERSION.SDK_INT >= 26) {
            AudioTrackHelper.configureWebSettings(webView.getSettings());
        }
        webView.setWebChromeClient(new CastWebChromeClient(this));
        webView.setWebViewClient(new CastWebViewClient(this));
        this.webView = webView;

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        this.progressBar = progressBar;

        TextView status = new TextView(this);
        status.setTextColor(-1);
        status.setTextSize(19.0f);
        status.setGravity(17);
        status.setText(R.string.cast_web_loading);
        this.statusView = status;

        ViewGroup root2 = this.rootLayout;

        ViewGroup webView2 = this.webView;

        // Children stack in add order, so the status text added last draws above the WebView and
        // the progress bar.
        root2.addView(webView2, new FrameLayout.LayoutParams(-1, -1));
        ViewGroup root3 = this.rootLayout;

        ProgressBar progressBar2 = this.progressBar;

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-2, -2);
        progressParams.gravity = 8388659;
        root3.addView(progressBar2, progressParams);
        ViewGroup root4 = this.rootLayout;

        TextView status2 = this.statusView;

        root4.addView(status2, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout root5 = this.rootLayout;

        setContentView(root5);
        Handler handler = CastWebHolder.mainHandler;
        // The weak reference lets other code reach this activity without keeping it alive;
        // onDestroy clears it only if it still points here.
        CastWebHolder.activityRef = new WeakReference<>(this);
        Intent intent = getIntent();

        // False means the intent named no active session, so the activity closes at once; a
        // blocked URL still returns true and leaves the blocked message on screen.
        if (!startCast(intent)) {
            finish();
        } else {
            // Immersive full screen: hide navigation and status bars
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Returns false, with no field changed, only when the session id is missing or not active.
     * Otherwise it claims the session and either loads the URL or, if isSafeUrl rejects it, shows
     * the blocked message and loads nothing.
     */
    public final boolean startCast(Intent intent) {
        String id = intent.getStringExtra("cast_web_session_id");
        if (id == null) {
            return false;
        }
        boolean valid = SessionRegistry.INSTANCE.isActive(id);
        if (!valid) {
            return false;
        }
        this.sessionId = id;

        String url = intent.getStringExtra("cast_web_url");
        // A missing URL becomes empty, which has no https scheme and so falls into the blocked
        // branch.
        if (url == null) url = "";
        Uri parsed = Uri.parse(url);
        if (!isSafeUrl(parsed)) {
            TextView status = this.statusView;

            status.setText(R.string.cast_web_blocked);
            View statusView2 = this.statusView;

            statusView2.setVisibility(View.VISIBLE);
            return true;
        }
        String title = intent.getStringExtra("cast_web_title");
        if (title == null) title = "";
        TextView status2 = this.statusView;

        CharSequence statusText;
        // A blank title falls back to the loading text instead of leaving the status empty.
        if (StringUtils.isBlank(title)) {
            String string = getString(R.string.cast_web_loading);
            statusText = string;
        } else statusText = title;
        status2.setText(statusText);
        View statusView3 = this.statusView;

        statusView3.setVisibility(View.VISIBLE);
        String appId = intent.getStringExtra("cast_web_app_id");
        String in = appId != null ? appId : "";
        // Only the app id passed through StringUtils.truncate with 16 and describeUrl's summary
        // reach the log, never the raw URL.
        String truncated = StringUtils.truncate(16, in);
        AppLogger.info("CastWeb", "Cast web launch appId=" + truncated + " " + describeUrl(url));
        WebView webView = this.webView;

        webView.loadUrl(url);
        return true;
    }

    public static String describeUrl(String raw) {
        Object result;
        try {
            Uri u = Uri.parse(raw);
            result = u;
        } catch (Throwable t) {
            Failure failure = new Failure(t);
            result = failure;
        }
        Uri uri = result instanceof Failure ? null : (Uri) result;
        String host = uri != null ? uri.getHost() : null;
        if (host == null) host = "";
        String path = uri != null ? uri.getPath() : null;
        if (path == null) path = "";
        return "host=" + host + " pathLen=" + path.length();
    }

    public static boolean isSafeUrl(Uri uri) {
        if (uri == null) return false;
        if (!StringMatcher.matches(uri.getScheme(), "https")) return false;
        String host = uri.getHost();
        if (host == null || StringUtils.isBlank(host)) return false;
        return uri.getUserInfo() == null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The boolean result is not used, so an intent with a missing or inactive session leaves
        // the current page and session in place.
        startCast(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplies the immersive flags each time focus returns, since dialogs or system UI
            // can clear them.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Removes a custom full-screen view from the root, tells its callback it is hidden and shows
     * the WebView again. Returns at once when no custom view is set, so onDestroy can call it
     * unconditionally.
     */
    public final void hideCustomView() {
        View view = this.customView;
        if (view == null) return;
        ViewGroup root = this.rootLayout;

        root.removeView(this.customView);
        this.customView = null;
        WebChromeClient.CustomViewCallback callback = this.customViewCallback;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        this.customViewCallback = null;
        WebView webView = this.webView;

        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        Handler handler = CastWebHolder.mainHandler;
        // The identity check stops an older instance being destroyed from wiping a newer
        // instance's registration.
        if (CastWebHolder.activityRef.get() == this) {
            CastWebHolder.activityRef.clear();
        }
        // The custom view is dismissed first, so its callback runs before the WebView is
        // destroyed.
        hideCustomView();
        WebView webView = this.webView;

        webView.stopLoading();
        WebView webView2 = this.webView;

        // The page is stopped and replaced by about:blank before destroy, so the old page is
        // unloaded first.
        webView2.loadUrl("about:blank");
        ViewGroup webView3 = this.webView;

        webView3.removeAllViews();
        WebView webView4 = this.webView;

        webView4.destroy();
        String str = this.sessionId;
        if (str != null) {
            SessionRegistry.INSTANCE.release(str);
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key other than code 4 gets the default handling.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        // While a custom view is showing, the key only closes it; otherwise an exit dialog with
        // confirm and continue buttons is offered.
        if (this.customView != null) {
            hideCustomView();
        } else {
            Dialog dialog = this.exitDialog;
            if (dialog == null || !dialog.isShowing()) {
                this.exitDialog = CastNetUtils.showChoiceDialog(this, R.string.media_exit_title, R.string.media_exit_message, new DialogButton(R.string.media_exit_confirm, new ActivityActionListener(this, 0)), new DialogButton(R.string.media_exit_continue, new ValueSupplier(3)), null, DialogFocus.SECONDARY, new ActivityActionListener(this, 1));
            }
        }
        // Key code 4 is consumed on both paths, so the default handling does not run for it.
        return true;
    }
}
