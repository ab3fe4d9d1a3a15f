/*
 * Runs one of two OAuth steps for the bridge. Type 0 validates a JSON sign-in payload and passes
 * its fields to WebBridge.begin with an OAuthResultCallback; any failure reports a null result
 * through deliverGoogleResult. Type 1 opens an OAuth URL in a browser and reports success or
 * failure to the page through a global JavaScript function. Both steps need a valid requestId
 * nonce and reject requests 8000 ms or older, measured on elapsedRealtime from startedAt. The
 * constructor taking startedAt before payload makes type 1; the one taking payload first makes
 * type 0.
 */
package app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import app.bridge.WebBridge;
import app.oauth.OAuthResultCallback;

import org.json.JSONObject;

public final class OAuthTask implements Runnable {

    public final int type;
    public final NativeAccountBridge account;
    public final String requestId;
    public final long startedAt;
    public final String payload;
    public final int requestCode;

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                if (!account.isValidNonce(requestId)) {
                    return;
                }
                try {
                    // Rejects a missing payload, more than 2048 characters, a request 8 s or
                    // older, or a bridge the activity no longer accepts. For example, startedAt
                    // 1000 and now 9000 give 8000, which is rejected.
                    if (payload == null || payload.length() > 2048
                            || SystemClock.elapsedRealtime() - startedAt >= 8000
                            || !account.activity.canUseBridge(account)) {
                        throw new IllegalArgumentException();
                    }
                    JSONObject j = new JSONObject(payload);
                    // Exactly six keys are allowed: the two typed here and the four strings
                    // checked below. A missing key makes get throw JSONException, which the catch
                    // handles.
                    if (j.length() != 6
                            || !(j.get("request_refresh_consent") instanceof Boolean)
                            || !(j.get("expiresIn") instanceof Integer)) {
                        throw new IllegalArgumentException();
                    }
                    String[] stringFields = {"client_id", "state", "nonce", "scope"};
                    for (int i = 0; i < stringFields.length; i++) {
                        if (!(j.get(stringFields[i]) instanceof String)) {
                            throw new IllegalArgumentException();
                        }
                    }
                    WebBridge webBridge = account.webBridge;
                    String clientId = j.getString("client_id");
                    String state = j.getString("state");
                    String nonce = j.getString("nonce");
                    String scope = j.getString("scope");
                    int lifetimeSeconds = j.getInt("expiresIn");
                    boolean refreshConsent = j.getBoolean("request_refresh_consent");

                    // The callback is given the account, request id and request code of this
                    // request before begin is called.
                    OAuthResultCallback callback = new OAuthResultCallback(0);
                    callback.account = account;
                    callback.requestId = requestId;
                    callback.requestCode = requestCode;
                    webBridge.begin(clientId, state, nonce, scope, lifetimeSeconds, refreshConsent, callback);
                    return;
                } catch (Exception e) {
                    account.deliverGoogleResult(requestId, requestCode, null);
                    return;
                }
            }
            default: {
                String url = this.payload;
                boolean success = true;
                // browserLaunchPending stays true while the browser launch runs, and a request
                // arriving meanwhile is dropped without a result.
                if (account.isValidNonce(requestId) && !account.browserLaunchPending) {
                    account.browserLaunchPending = true;
                    try {
                        if (SystemClock.elapsedRealtime() - startedAt >= 8000
                                || !account.activity.canUseBridge(account)
                                || !OAuthValidator.isValidOAuthUrl(url)) {
                            throw new IllegalArgumentException("oauth_browser_request_invalid");
                        }
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // The BROWSABLE category limits the target to activities that accept links
                        // opened from a browser.
                        intent.addCategory("android.intent.category.BROWSABLE");
                        account.activity.startActivity(intent);
                    } catch (RuntimeException e) {
                        success = false;
                    }
                    // The flag is cleared after startActivity returns or throws, before the result
                    // is reported.
                    account.browserLaunchPending = false;
                    WebView webView = account.webView;
                    // The nonce is checked again because it may have become invalid during the
                    // launch. The result goes out only while the page is still attached.
                    if (webView != null && account.isValidNonce(requestId)) {
                        // JSONObject.quote turns the id into a quoted, escaped JavaScript string
                        // literal.
                        webView.evaluateJavascript("globalThis.__windowPilotOAuthBrowserResult("
                                + JSONObject.quote(requestId) + "," + requestCode + "," + success + ");", null);
                    }
                }
                return;
            }
        }
    }

    public OAuthTask(NativeAccountBridge account, String requestId, long startedAt, String payload, int requestCode) {
        this.type = 1;
        this.account = account;
        this.requestId = requestId;
        this.startedAt = startedAt;
        this.payload = payload;
        this.requestCode = requestCode;
    }

    public OAuthTask(NativeAccountBridge account, String requestId, String payload, long startedAt, int requestCode) {
        this.type = 0;
        this.account = account;
        this.requestId = requestId;
        this.payload = payload;
        this.startedAt = startedAt;
        this.requestCode = requestCode;
    }
}
