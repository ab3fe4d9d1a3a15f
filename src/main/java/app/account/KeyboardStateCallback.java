/*
 * Receives the result of a page script evaluation describing keyboard state and logs it together
 * with the root-view values captured when the evaluation started. The result must be a
 * five-element JSON array: entries 0, 1, 3 and 4 must be booleans, and entry 2 may be a boolean or
 * null, which is logged as unknown. A line identical to the last one stored in
 * activity.placeholderUrl is skipped, so only changes are logged and counted in retryCount.
 */
package app.account;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talranex.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

public final class KeyboardStateCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView webView;
    public final boolean rootKnown;
    public final boolean rootVisible;
    public final boolean cachedVisible;
    public final int callbacks;
    public final int publications;

    public KeyboardStateCallback(
        MainActivity activity,
        WebView webView,
        boolean rootKnown,
        boolean rootVisible,
        boolean cachedVisible,
        int callbacks,
        int publications
    ) {
        this.activity = activity;
        this.webView = webView;
        this.rootKnown = rootKnown;
        this.rootVisible = rootVisible;
        this.cachedVisible = cachedVisible;
        this.callbacks = callbacks;
        this.publications = publications;
    }

    @Override
    public void onReceiveValue(String value) {
        // Results arriving after the WebView was replaced, or before the page is loaded, are
        // dropped.
        if (webView == activity.webView && activity.webViewLoaded) {
            try {
                JSONArray keyboardState = new JSONArray(value);
                // Arrays of any other length are ignored, and malformed JSON is swallowed by the
                // catch; for example [true,false,null,false,true] logs publishedVisible=unknown.
                if (keyboardState.length() == 5) {
                    for (int index : new int[] { 0, 1, 3, 4 }) {
                        if (!(keyboardState.get(index) instanceof Boolean)) {
                            return;
                        }
                    }
                    if (!keyboardState.isNull(2) && !(keyboardState.get(2) instanceof Boolean)) {
                        return;
                    }
                    String updated = "rootKnown=" + rootKnown
                        + " rootVisible=" + rootVisible
                        + " cachedVisible=" + cachedVisible
                        + " domFocused=" + keyboardState.getBoolean(0)
                        + " webVisible=" + keyboardState.getBoolean(1)
                        + " publishedVisible="
                        + (keyboardState.isNull(2) ? "unknown" : keyboardState.getBoolean(2))
                        + " hidden=" + keyboardState.getBoolean(3)
                        + " mobile=" + keyboardState.getBoolean(4);
                    // Equal text means nothing changed since the last logged state, so neither the
                    // stored line nor the counter is updated.
                    if (updated.equals(activity.placeholderUrl)) {
                        return;
                    }
                    activity.placeholderUrl = updated;
                    activity.retryCount += 1;
                    Log.i("AppKeyboard", updated
                        + " callbacks=" + callbacks
                        + " publications=" + publications);
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
