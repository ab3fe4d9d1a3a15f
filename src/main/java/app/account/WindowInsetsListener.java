/*
 * Forwards each insets dispatch for one WebView to the activity, preferring the root window insets
 * when they are available. It counts the dispatch in lastInsetsHeight and schedules a refresh,
 * then lets the view apply the original insets as usual.
 */
package app.account;

import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.talranex.android.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final WebView webView;

    public WindowInsetsListener(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        activity.lastInsetsHeight += 1;
        WindowInsets latest = view.getRootWindowInsets();
        activity.onWebViewInsetsChanged(webView, latest == null ? insets : latest);
        activity.scheduleInsetsRefresh(webView);
        return view.onApplyWindowInsets(insets);
    }
}
