/*
 * Hooks a WebView's navigation and page events for CastWebActivity. Navigations whose URL
 * CastWebActivity.isSafeUrl rejects are blocked. The activity's statusView is shown while a page
 * loads, hidden when it finishes, and given an error message when the main frame fails. Each event
 * is also logged under the CastWeb tag.
 */
package app.core;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralsatro.receiver.R;
import com.ralsatro.receiver.ui.CastWebActivity;

public final class CastWebViewClient extends WebViewClient {
    public final CastWebActivity activity;

    public CastWebViewClient(CastWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true tells the WebView the host handled the navigation, so a rejected URL is
        // simply not loaded. A null request passes null to the check.
        if (!CastWebActivity.isSafeUrl(request != null ? request.getUrl() : null)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        TextView status = activity.statusView;
        status.setVisibility(View.VISIBLE);
        StringBuilder sb = new StringBuilder("Cast page started ");
        String str = url == null ? "" : url;
        sb.append(CastWebActivity.describeUrl(str));
        AppLogger.info("CastWeb", sb.toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        TextView status = activity.statusView;
        status.setVisibility(View.GONE);
        StringBuilder sb = new StringBuilder("Cast page finished ");
        String str = url == null ? "" : url;
        sb.append(CastWebActivity.describeUrl(str));
        AppLogger.info("CastWeb", sb.toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures change the status text; errors for subresources are only
        // logged.
        boolean isMainFrame = request != null && request.isForMainFrame();
        if (isMainFrame) {
            TextView status = activity.statusView;
            status.setText(R.string.cast_web_error);
            TextView status2 = activity.statusView;
            status2.setVisibility(View.VISIBLE);
        }
        // The error code is logged as null when no error object is given.
        AppLogger.warn("CastWeb", "Cast page error code=" + (error != null ? Integer.valueOf(error.getErrorCode()) : null));
    }
}
