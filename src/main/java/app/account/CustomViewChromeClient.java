package app.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talranex.android.MainActivity;

public final class CustomViewChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public CustomViewChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time. A second request is declined at once through its
        // callback, so the page is not left waiting.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.container.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The custom view covers the container and the window goes fullscreen with system bars
        // hidden. Hiding is undone in activity.hideCustomView.
        activity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        activity.setSystemBarsVisible(false);
    }

    @Override
    public void onHideCustomView() {
        activity.hideCustomView();
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> callback,
        FileChooserParams params
    ) {
        // Any earlier chooser is cancelled first, so only one file callback is ever pending.
        activity.cancelFileChooser();
        Intent intent;
        try {
            intent = params.createIntent();
        } catch (RuntimeException exception) {
            // If the intent cannot be built, the page's callback is answered with null
            // immediately, and true tells the WebView not to answer it again.
            callback.onReceiveValue(null);
            return true;
        }
        // Stored before launching so the result for code 20001 can reach it. A launch failure goes
        // through cancelFileChooser, which answers the callback.
        activity.filePathCallback = callback;
        try {
            activity.startActivityForResult(
                intent,
                20001
            );
            return true;
        } catch (RuntimeException exception) {
            activity.cancelFileChooser();
            return true;
        }
    }
}
