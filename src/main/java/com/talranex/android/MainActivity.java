/*
 * Hosts a single-page web interface, bundled as an app asset, in a WebView and links it to a
 * native account bridge. Startup reads the HTML, splices in the bridge's bootstrap script, loads
 * it under a fixed https origin and attaches the bridge; any failure tears everything down and
 * shows a fixed error screen. The bridge stays usable only while the activity is resumed, the page
 * has loaded and the WebView's URL still matches the stored origin. Keyboard insets, system-bar
 * visibility, fullscreen custom views, file chooser, sign-in and barcode results are routed back
 * into the page or the bridge.
 */
package com.talranex.android;

import app.account.AppWebViewClient;
import app.account.CustomViewChromeClient;
import app.account.GlobalLayoutListener;
import app.account.GoogleSignInHelper;
import app.account.NativeAccountBridge;
import app.account.PendingRequest;
import app.account.WindowInsetsListener;
import app.bridge.WebBridge;
import app.ui.DeferredTask;
import app.window.InsetsControllerApi30;
import app.window.WindowApi28;
import app.window.WindowApi29;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import scan.BarcodeScanResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import stubs.signin.CredentialIntentClient;
import stubs.signin.CredentialRequestOptions;
import stubs.signin.SignInHandle;

public final class MainActivity extends Activity {
    public static final int NO_FLAGS = 0;

    public String placeholderUrl = "";
    /**
     * Normalized origin that is both the page's base URL and the reference for same-origin checks;
     * it is null whenever the WebView has been torn down.
     */
    public String pageUrl;
    public boolean webViewLoaded;
    public boolean resumed;
    public int jsStateVersion;
    public FrameLayout container;
    public WebView webView;
    public NativeAccountBridge bridge;
    public ValueCallback<Uri[]> filePathCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Last keyboard visibility and height in physical pixels sent to the page, kept so unchanged
     * insets do not trigger another script dispatch.
     */
    public boolean imeVisible;
    public int imeHeight;

    /**
     * Insets refresh guard: one delayed refresh may be pending at a time, and no new ones are
     * scheduled once retryCount reaches 32.
     */
    public boolean retryScheduled;
    public int retryCount;
    public int lastInsetsHeight;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyImmersiveFlags();

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        // The fixed address is passed through the same normalizer used for origin checks, so later
        // comparisons against webView.getUrl() use an identical string form.
        String pageUrl = normalizeHttpsOrigin("https://203.0.113.16");
        if (pageUrl != null) {
            try {
                NativeAccountBridge nativeBridge = new NativeAccountBridge(this);
                String html = readWebUiHtml();
                String marker = "/*__WINDOWPILOT_NATIVE_CREDENTIAL_BOOTSTRAP__*/";
                int markerIndex = html.indexOf(marker);
                // The marker must occur exactly once: a second search starting one character past
                // the first match catches duplicates, so the bootstrap script is never injected
                // twice or dropped.
                if (markerIndex < 0 || html.indexOf(marker, markerIndex + 1) >= 0) {
                    throw new IOException("bootstrap marker mismatch");
                }
                // Splice the bridge's bootstrap script in place of the single marker.
                html = html.substring(0, markerIndex)
                        + nativeBridge.bootstrapScript()
                        + html.substring(markerIndex + marker.length());

                this.pageUrl = pageUrl;
                webViewLoaded = false;
                webView = createWebView(nativeBridge);
                // A new bridge must not already be bound to a WebView; only after this check is it
                // given the one created here.
                if (nativeBridge.webView != null) {
                    throw new IllegalStateException("account bridge WebView attachment is invalid");
                }
                nativeBridge.webView = webView;
                bridge = nativeBridge;
                container.removeAllViews();
                container.addView(webView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // The normalized origin is passed as both base URL and history URL, so relative
                // references and the document's origin resolve to that https origin rather than an
                // opaque data URL.
                webView.loadDataWithBaseURL(pageUrl, html, "text/html", "UTF-8", pageUrl);
                // Returning here skips the error screen; only the exception path and a null origin
                // reach showErrorMessage.
                return;
            } catch (IOException | RuntimeException e) {
                // Clearing state and tearing down on failure keeps a half-built WebView or bridge
                // from staying reachable.
                this.pageUrl = null;
                tearDownWebView();
            }
        }
        showErrorMessage("安装包内置界面、账号服务配置或本机安全组件无效。");
    }

    /**
     * Reads the bundled page in 16 KiB chunks. The running total is checked before each write, so
     * a 3,000,001-byte asset fails without its last chunk being buffered. An empty asset is also
     * rejected, and the bytes are decoded as UTF-8.
     */
    public final String readWebUiHtml() throws IOException {
        try (InputStream inputStream = getAssets().open("windowpilot/WindowPilotMobile.html");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            int total = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                if (total > 3_000_000) {
                    throw new IOException("Web UI too large");
                }
                output.write(buffer, 0, read);
            }
            if (total == 0) {
                throw new IOException("Web UI empty");
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Builds the WebView with JavaScript and DOM storage on, but with file and content access,
     * automatic window opening, multiple windows and mixed content all off. The bridge is exposed
     * under the same name that tearDownWebView later removes.
     */
    public final WebView createWebView(NativeAccountBridge nativeBridge) {
        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setSaveEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        webView.addJavascriptInterface(nativeBridge, "WindowPilotAccountNative");

        // The insets listener is installed only on API 30 and above, matching the version checks
        // in onWebViewInsetsChanged and pushKeyboardState.
        if (Build.VERSION.SDK_INT >= 30) {
            webView.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, webView));
        }

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, webView));

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new CustomViewChromeClient(this));
        return webView;
    }

    /**
     * Posts a delayed refresh 250 ms later, and only for the current, loaded WebView. The
     * retryScheduled flag and the 32-attempt cap bound how many refreshes can pile up.
     */
    public final void scheduleInsetsRefresh(WebView webView) {
        if (Build.VERSION.SDK_INT < 30 || !webViewLoaded || webView != this.webView || retryScheduled || retryCount >= 32) {
            return;
        }
        retryScheduled = true;
        webView.postDelayed(new DeferredTask(this, webView, 6), 250);
    }

    /**
     * Reads keyboard visibility and its bottom inset. The page is notified only when either value
     * differs from what was last sent, for example a change from hidden at 0 to visible at 840.
     */
    public final void onWebViewInsetsChanged(WebView webView, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < 30 || webView != this.webView) {
            return;
        }
        boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
        int imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
        if (this.imeVisible != imeVisible || this.imeHeight != imeHeight) {
            this.imeVisible = imeVisible;
            this.imeHeight = imeHeight;
            pushKeyboardState();
        }
    }

    /**
     * Publishes the keyboard state as a global object and fires a custom DOM event. The height is
     * divided by devicePixelRatio inside the script, so 840 physical pixels at a ratio of 2.625
     * reach the page as 320 CSS pixels. jsStateVersion is incremented on each push.
     */
    public final void pushKeyboardState() {
        if (Build.VERSION.SDK_INT < 30 || !webViewLoaded || webView == null) {
            return;
        }
        jsStateVersion += 1;
        String script = "window.windowpilotNativeKeyboardState={visible:" + imeVisible
                + ",height:" + imeHeight + "/window.devicePixelRatio};"
                + "window.dispatchEvent(new CustomEvent('windowpilot-native-keyboard',{detail:window.windowpilotNativeKeyboardState}));";
        webView.evaluateJavascript(script, null);
    }

    public static boolean isSameOrigin(String pageUrl, String candidateUrl) {
        String normalizedPage = normalizeHttpsOrigin(pageUrl);
        return normalizedPage != null && normalizedPage.equals(candidateUrl);
    }

    /**
     * The gate for bridge calls. A stale bridge instance, a paused or finishing activity, an
     * unloaded page or navigation away from the stored origin each make it return false.
     */
    public final boolean canUseBridge(NativeAccountBridge bridge) {
        return resumed
                && !isFinishing()
                && !isDestroyed()
                && bridge == this.bridge
                && webView != null
                && webViewLoaded
                && isSameOrigin(webView.getUrl(), pageUrl);
    }

    /**
     * Detaching the bridge first makes canUseBridge fail straight away, since bridge no longer
     * equals this.bridge. The WebView is then stopped, blanked, stripped of its JavaScript
     * interface and history, and removed from its parent before destroy(), because the platform
     * expects a WebView to leave the view hierarchy before it is destroyed.
     */
    public final void tearDownWebView() {
        pageUrl = null;
        webViewLoaded = false;
        NativeAccountBridge nativeBridge = bridge;
        bridge = null;
        if (nativeBridge != null) {
            nativeBridge.webView = null;
            WebBridge holder = nativeBridge.webBridge;
            // The holder is marked closed before unregistering, and the bridge's scan and
            // browser-launch flags are cleared.
            holder.closed = true;
            PendingRequest listener = holder.pending;
            if (listener != null) {
                holder.clearPending(listener);
            }
            // Clearing these flags keeps a scan or browser launch that was pending before teardown
            // from being treated as still in progress.
            nativeBridge.scanPending = false;
            nativeBridge.browserLaunchPending = false;
        }
        WebView currentWebView = webView;
        webView = null;
        if (currentWebView == null) {
            return;
        }
        currentWebView.stopLoading();
        currentWebView.loadUrl("about:blank");
        currentWebView.removeJavascriptInterface("WindowPilotAccountNative");
        currentWebView.clearHistory();
        if (currentWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) currentWebView.getParent()).removeView(currentWebView);
        }
        currentWebView.destroy();
    }

    /**
     * Replaces all content with a full-screen message. The padding is 24 dp converted to pixels,
     * for example 72 px at a density of 3.0.
     */
    public final void showErrorMessage(String message) {
        tearDownWebView();
        container.removeAllViews();
        TextView errorView = new TextView(this);
        errorView.setText(message);
        errorView.setTextColor(Color.WHITE);
        errorView.setTextSize(18);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.rgb(46, 16, 20));
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        errorView.setPadding(pad, pad, pad, pad);
        container.addView(errorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public final void onPause() {
        // The flag is cleared before super.onPause(), so bridge calls are refused from the moment
        // pausing begins.
        resumed = false;
        super.onPause();
    }

    /**
     * Draws black system bars and applies the version-specific window helpers. On API 30 and above
     * a missing insets controller is treated as fatal. Below that, the light-bar flags are
     * cleared, giving light icons on the black bars while other visibility bits are kept.
     */
    public final void applyImmersiveFlags() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowApi28.apply(window);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            WindowApi29.disableStatusBarContrast(window);
            WindowApi29.disableNavigationBarContrast(window);
        }
        View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller == null) {
                throw new IllegalStateException("WindowInsetsController unavailable");
            }
            InsetsControllerApi30.apply(controller);
        } else {
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~flags);
        }
    }

    /**
     * Hides or shows the system bars with the insets controller on API 30 and above, and with
     * immersive-sticky flags on older versions. After showing, the appearance from
     * applyImmersiveFlags is re-applied.
     */
    public final void setSystemBarsVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller == null) {
                throw new IllegalStateException("WindowInsetsController unavailable");
            }
            if (visible) {
                controller.show(android.view.WindowInsets.Type.systemBars());
                applyImmersiveFlags();
            } else {
                controller.hide(android.view.WindowInsets.Type.systemBars());
            }
        } else {
            int flags = visible ? View.SYSTEM_UI_FLAG_VISIBLE
                    : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
            if (visible) {
                applyImmersiveFlags();
            }
        }
    }

    /**
     * Pending callbacks are settled and the custom view is removed before the WebView is
     * destroyed, so none of them refers to a destroyed view.
     */
    @Override
    public final void onDestroy() {
        cancelFileChooser();
        hideCustomView();
        tearDownWebView();
        super.onDestroy();
    }

    /**
     * The field is cleared before the callback runs, so a re-entrant call cannot deliver twice. A
     * null value tells the WebView that the chooser was cancelled.
     */
    public final void cancelFileChooser() {
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /**
     * Removes the fullscreen view, restores the window flags and system bars, and only then tells
     * the WebView that the custom view is gone. The callback field is cleared first, so it is
     * never invoked twice.
     */
    public final void hideCustomView() {
        if (customView == null) {
            return;
        }
        container.removeView(customView);
        customView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setSystemBarsVisible(true);
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        NativeAccountBridge nativeBridge = bridge;
        if (nativeBridge != null) {
            GoogleSignInHelper signIn = nativeBridge.googleSignIn;
            GoogleSignInHelper.requireMainThread();
            // A sign-in result is recognized by the request code the helper stored. The pending
            // state is reset to null and -1 before completion, so a repeated result cannot resolve
            // the same callback again. A parse exception, a non-OK result or missing data all end
            // in fail().
            if (requestCode == signIn.pendingRequestCode
                    && signIn.pendingCallback != null) {
                SignInHandle callback = signIn.pendingCallback;
                signIn.pendingCallback = null;
                signIn.pendingRequestCode = -1;
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        MainActivity activity = signIn.activity;
                        GoogleSignInHelper.completeSignIn(
                                new CredentialIntentClient(activity, new CredentialRequestOptions()).parseCredential(data),
                                callback);
                    } catch (Exception e) {
                        callback.fail();
                    }
                } else {
                    callback.fail();
                }
                return;
            }
            // Barcode results are consumed here and never reach the file-chooser branch. Contents
            // longer than 8192 characters are replaced with null before being passed on through a
            // UI-thread task.
            if (requestCode == 20002) {
                BarcodeScanResult barcodeResult;
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    int intentOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                    // Integer.MIN_VALUE is the default for a missing extra and is mapped to null,
                    // so an absent orientation cannot be mistaken for a real value.
                    Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : intentOrientation;
                    String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                    String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                    barcodeResult = new BarcodeScanResult(contents, formatName, rawBytes, orientation,
                            errorCorrectionLevel, imagePath, data);
                } else {
                    barcodeResult = new BarcodeScanResult(null, null, null, null, null, null, data);
                }
                String content = barcodeResult.contents;
                if (content != null && content.length() > 8192) {
                    content = null;
                }
                nativeBridge.activity.runOnUiThread(new DeferredTask(nativeBridge, content, 3));
                return;
            }
        }

        // File-chooser results are handled even when no bridge is attached. parseResult turns the
        // result code and intent into the URI array, or null when nothing was chosen.
        if (requestCode == 20001 && filePathCallback != null) {
            ValueCallback<Uri[]> callback = filePathCallback;
            filePathCallback = null;
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            callback.onReceiveValue(result);
        }
    }

    public static String normalizeHttpsOrigin(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(rawUrl).normalize();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String rawPath = uri.getRawPath();
            if (!"https".equals(scheme)
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath))) {
                return null;
            }
            int port = uri.getPort();
            boolean defaultPort = port < 0 || port == 443;
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port) + "/";
        } catch (URISyntaxException e) {
            return null;
        }
    }

}
