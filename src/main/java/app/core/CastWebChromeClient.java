package app.core;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralsatro.receiver.ui.CastWebActivity;

/**
 * Shows a page's full-screen video view over the WebView and the loading progress in the spinner.
 */
public final class CastWebChromeClient extends WebChromeClient {
    public final CastWebActivity activity;

    public CastWebChromeClient(CastWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request is declined at once.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.webView.setVisibility(View.GONE);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public void onHideCustomView() {
        activity.hideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
