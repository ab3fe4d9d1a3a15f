/*
 * Re-reads the root window insets on each global layout pass of one WebView and forwards them to
 * the activity. This happens only on API 30 and later and only while that WebView is still the
 * activity's current one. It then always schedules an insets refresh.
 */
package app.account;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.talranex.android.MainActivity;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final WebView webView;

    public GlobalLayoutListener(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= 30 && webView == activity.webView) {
            WindowInsets insets = webView.getRootWindowInsets();
            if (insets != null) {
                activity.onWebViewInsetsChanged(webView, insets);
            }
        }
        activity.scheduleInsetsRefresh(webView);
    }
}
