/*
 * Runs one of three UI actions on an account bridge, chosen by type: reloading the built-in web
 * page with a fresh bridge, asking the user how to keep a login credential after keystore storage
 * failed, or starting a QR scan. Each branch first returns if the bridge's webView is null,
 * meaning the bridge has been detached. The reload branch swaps the bridge: it detaches the old
 * one, closes its WebBridge and clears its pending request, then installs the new bridge under the
 * same JavaScript interface name and reloads the HTML with the new bootstrap script spliced in.
 * The dialog's buttons hand the user's choice to DialogClickListener or CancelListener.
 */
package app.account;

import android.app.AlertDialog;
import android.webkit.WebView;

import app.bridge.WebBridge;
import app.ui.CancelListener;
import app.ui.DeferredTask;

import com.talranex.android.MainActivity;
import com.talranex.android.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import scan.BarcodeScanRequest;

public final class AccountTask implements Runnable {

    /**
     * Selects the action: 0 reloads the web UI, 1 shows the storage-choice dialog, and any other
     * value starts a QR scan.
     */
    public final int type;
    public final NativeAccountBridge account;

    public AccountTask(NativeAccountBridge account, int type) {
        this.type = type;
        this.account = account;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                NativeAccountBridge oldBridge = this.account;
                if (oldBridge.webView == null) {
                    return;
                }
                MainActivity activity = oldBridge.activity;
                // Only the bridge currently installed on the activity may trigger a reload, so a
                // queued task for a bridge that was already replaced does nothing.
                if (oldBridge != activity.bridge || activity.webView == null) {
                    return;
                }
                try {
                    // The new bridge is built first so its bootstrapScript can be spliced into the
                    // page before any teardown of the old bridge begins.
                    NativeAccountBridge newBridge = new NativeAccountBridge(activity);
                    String html = activity.readWebUiHtml();
                    String marker = "/*__WINDOWPILOT_NATIVE_CREDENTIAL_BOOTSTRAP__*/";
                    int markerIndex = html.indexOf(marker);
                    int secondMarkerIndex = html.indexOf(marker, markerIndex + 1);
                    // The marker must occur exactly once. Markers at 120 and 900 give
                    // secondMarkerIndex 900 and throw; no marker gives markerIndex -1 and also
                    // throws.
                    if (markerIndex < 0 || secondMarkerIndex >= 0) {
                        throw new IOException("bootstrap marker mismatch");
                    }
                    // Replaces the single marker with the new bridge's script and keeps the text
                    // on both sides unchanged.
                    String newHtml = html.substring(0, markerIndex) + newBridge.bootstrapScript() + html.substring(markerIndex + marker.length());
                    // Failures before this point leave the old bridge fully attached, because
                    // teardown starts only once the new HTML has been built.
                    activity.cancelFileChooser();
                    activity.hideCustomView();
                    // With webView null, later AccountTask runs and WebViewReadyCheck on the old
                    // bridge treat it as detached.
                    oldBridge.webView = null;
                    WebBridge webBridge = oldBridge.webBridge;
                    // Marks the old WebBridge closed and clears any request still pending on it,
                    // so nothing is left in flight on the replaced bridge.
                    webBridge.closed = true;
                    PendingRequest pending = webBridge.pending;
                    if (pending != null) {
                        webBridge.clearPending(pending);
                    }
                    // Clearing scanPending and browserLaunchPending lets a scan or browser launch start
                    // again.
                    oldBridge.scanPending = false;
                    oldBridge.browserLaunchPending = false;
                    WebView webView = activity.webView;
                    // The new bridge must not already own a WebView, and the activity must still
                    // have one; otherwise the catch below shows the error message.
                    if (newBridge.webView != null || webView == null) {
                        throw new IllegalStateException("account bridge WebView attachment is invalid");
                    }
                    newBridge.webView = webView;
                    activity.bridge = newBridge;
                    // Removing before adding replaces the object the page reaches under this
                    // interface name with the new bridge.
                    activity.webView.removeJavascriptInterface("WindowPilotAccountNative");
                    activity.webView.addJavascriptInterface(newBridge, "WindowPilotAccountNative");
                    activity.webViewLoaded = false;
                    // pageUrl serves as both the base URL and the history URL, so relative paths
                    // in the spliced HTML resolve as they did before the reload.
                    activity.webView.loadDataWithBaseURL(activity.pageUrl, newHtml, "text/html", "UTF-8", activity.pageUrl);
                    return;
                } catch (IOException | RuntimeException unused) {
                    activity.showErrorMessage("重新加载内置界面失败，请重启应用。");
                    return;
                }
            case 1: {
                NativeAccountBridge account = this.account;
                if (account.webView == null) {
                    return;
                }
                // While a choice dialog is open, repeat requests return here instead of stacking a
                // second dialog.
                if (account.storageChoicePending) {
                    return;
                }
                // Without a recorded keystore failure there is nothing to offer, so the choice is
                // answered with "cancel" at once.
                if (account.storageFailure == null) {
                    account.deliverStorageChoice("cancel");
                    return;
                }
                account.storageChoicePending = true;
                // Only a default language of "zh" gets Chinese text; every other locale gets the
                // English message.
                boolean chinese = Locale.getDefault().getLanguage().equals("zh");
                String message;
                if (chinese) {
                    message = "系统密钥库无法保存登录凭据。\n" + account.storageFailure + "\n\n选择应用层加密后，将由应用在本机保存加密密钥，保护弱于系统密钥库；设备被破解或应用私有数据被完整提取时，登录凭据可能被还原。不会保存账号密码。退出登录会删除保存的凭据。";
                } else {
                    StringBuilder sb = new StringBuilder("The system keystore could not save your login credential. Reason: ");
                    String failure = account.storageFailure;
                    // The English reason is chosen by matching the start of the Chinese failure
                    // text; any text with no matching prefix gets the generic reason.
                    String reason = failure.startsWith("此设备")
                            ? "Android 12–14 cannot use this key without a secure screen lock. Set a screen-lock password to retry keystore storage."
                            : failure.startsWith("系统尚未")
                            ? "The key requires device authentication. Unlock the device and retry."
                            : failure.startsWith("系统密钥已")
                            ? "The system key is invalidated, possibly after security settings changed."
                            : failure.startsWith("本机")
                            ? "Local storage I/O failed. Check available space."
                            : "Keystore operation failed; a more specific reason is unavailable.";
                    sb.append(reason);
                    sb.append("\n\n");
                    sb.append("Application encryption stores a local key in app-private storage. It is weaker than the system keystore: a compromised device or a full extraction of app data may expose the login credential. Your password is not stored. Signing out removes the saved credential.");
                    message = sb.toString();
                }
                // Positive maps to DialogClickListener type 0 (application encryption), negative
                // to type 1 (this session only), and dismissing the dialog to CancelListener type
                // 1.
                new AlertDialog.Builder(account.activity)
                        .setTitle(chinese ? "是否记住登录？" : "Remember this login?")
                        .setMessage(message)
                        .setPositiveButton(chinese ? "应用加密记住登录" : "Remember with app encryption",
                                new DialogClickListener(0, account))
                        .setNegativeButton(chinese ? "仅本次登录" : "This session only",
                                new DialogClickListener(1, account))
                        .setOnCancelListener(new CancelListener(1, account))
                        .show();
                return;
            }
            default: {
                NativeAccountBridge account = this.account;
                // scanPending is set before the scan starts, so repeat requests return until it is
                // cleared.
                if (account.webView == null || account.scanPending) {
                    return;
                }
                // The flag is set before the scan starts and stays set whether initiateScan
                // returns or throws.
                account.scanPending = true;
                try {
                    BarcodeScanRequest request = new BarcodeScanRequest(account.activity);
                    request.requestCode = 20002;
                    // Accepts only QR codes; the extras below leave orientation unlocked, turn off
                    // the beep and the barcode image, and set a 120000 ms (two-minute) timeout.
                    request.formats = Arrays.asList("QR_CODE");
                    String prompt = account.activity.getString(R.string.pairing_scan_prompt);
                    // The prompt extra is added only when the string resource resolves to a
                    // non-null value.
                    if (prompt != null) {
                        request.extras.put("PROMPT_MESSAGE", prompt);
                    }
                    request.extras.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                    request.extras.put("BEEP_ENABLED", Boolean.FALSE);
                    request.extras.put("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
                    request.extras.put("TIMEOUT", 120000L);
                    request.initiateScan();
                    return;
                } catch (RuntimeException unused) {
                    // A failure to start the scan is reported by posting DeferredTask kind 3 to
                    // the UI thread.
                    account.activity.runOnUiThread(new DeferredTask(account, null, 3));
                    return;
                }
            }
        }
    }
}
