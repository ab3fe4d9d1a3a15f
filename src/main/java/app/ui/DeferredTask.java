/*
 * Runnable that chooses one of three delayed jobs by type, casting first and second to the objects
 * that job needs. Any type other than 0 and 3 falls to the keyboard refresh. Each branch first
 * checks that its target is still current, so a stale post does nothing.
 */
package app.ui;

import android.view.WindowInsets;
import android.webkit.WebView;

import app.account.KeyboardStateCallback;
import app.account.NativeAccountBridge;
import app.account.PendingRequest;
import app.bridge.WebBridge;

import com.talranex.android.MainActivity;

import org.json.JSONObject;

/**
 * Type 0 ends a Google request that outlived its lifetime, type 3 hands a pairing-scan result to
 * the page, and type 6 is the delayed keyboard-insets refresh.
 */
public final class DeferredTask implements Runnable {
    /**
     * Answers [domFocused, webVisible, publishedVisible or null, hidden, mobile].
     */
    public static final String KEYBOARD_STATE_SCRIPT = "(()=>{const e=document.activeElement;"
            + "const v=window.visualViewport;const s=window.windowpilotNativeKeyboardState;"
            + "return [!!e&&e!==document.body&&(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName)),"
            + "!!v&&v.height<window.innerHeight,s?s.visible===true:null,document.hidden===true,"
            + "/Android|Mobi/.test(navigator.userAgent)];})()";

    public final Object first;
    public final Object second;
    public final int type;

    public DeferredTask(Object first, Object second, int type) {
        this.first = first;
        this.second = second;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                WebBridge webBridge = (WebBridge) first;
                PendingRequest pending = (PendingRequest) second;
                // Another request has replaced this one, so this expiry must neither clear nor
                // fail it.
                if (webBridge.pending != pending) {
                    return;
                }
                // A request the authorization step already finished has had its answer.
                boolean finished = webBridge.signIn != null && !webBridge.requests.isWaiting(webBridge.signIn);
                // The request is cleared before it is failed, so any later run of this task
                // returns at the identity check above and the page is answered at most once.
                webBridge.clearPending(pending);
                // Only a request not yet answered gets the failure.
                if (!finished) {
                    WebBridge.fail(pending.callback);
                }
                return;
            }
            case 3: {
                NativeAccountBridge account = (NativeAccountBridge) first;
                // The scan is over, so a new one may start.
                account.scanPending = false;
                WebView webView = account.webView;
                if (webView != null) {
                    // JSONObject.quote turns the result into a JavaScript string literal. A null
                    // result is passed as the literal null.
                    String value = second == null ? "null" : JSONObject.quote((String) second);
                    webView.evaluateJavascript("globalThis.__windowPilotPairingScanResult(" + value + ");", null);
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) first;
                WebView webView = (WebView) second;
                // The flag is cleared first, so a new retry can be scheduled even when this run
                // returns early.
                activity.retryScheduled = false;
                // This skips a WebView that has been replaced or has not finished loading.
                if (webView != activity.webView || !activity.webViewLoaded) {
                    return;
                }
                WindowInsets insets = webView.getRootWindowInsets();
                // Null insets count as keyboard hidden, and no insets update is sent for them.
                boolean rootVisible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                if (insets != null) {
                    activity.onWebViewInsetsChanged(webView, insets);
                }
                // The callback gets a snapshot of the activity's IME state, insets height and
                // jsStateVersion, taken before the script answers asynchronously.
                webView.evaluateJavascript(KEYBOARD_STATE_SCRIPT, new KeyboardStateCallback(activity, webView,
                        insets != null, rootVisible, activity.imeVisible, activity.lastInsetsHeight,
                        activity.jsStateVersion));
            }
        }
    }
}
