/*
 * Runs the real activity under Robolectric with stub keystore and WebView providers and checks how
 * it mediates between the page and Android. The areas covered are the native bridge and its nonce,
 * QR pairing scans, workspace reloads, keyboard state pushed into the page, file choosers,
 * fullscreen video, navigation, load failures and teardown. Most effects are posted to the main
 * looper, so each test idles it before checking. Outcomes are read from the shadow WebView's last
 * evaluated script or from the shadow activity's started intents. Page readiness is simulated by
 * calling the client's onPageFinished, since several behaviours stay off until then.
 */
package com.talranex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import app.account.NativeAccountBridge;
import app.ui.DeferredTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.webview.WebViewProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    ActivityController<MainActivity> c;
    MainActivity a;
    ShadowWebView web;
    ShadowActivity sa;
    final List<Object> got = new ArrayList<>();

    @Before
    public void start() {
        // The stub providers must be installed before the activity is built, because setup runs
        // onCreate; the keystore stub is reset after each test.
        AndroidKeyStoreProvider.install();
        WebViewProviderStandIn.install();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        web = shadowOf(a.webView);
        sa = shadowOf(a);
    }

    @After
    public void reset() {
        AndroidKeyStoreProvider.reset();
    }

    /**
     * Marks the page as loaded by calling onPageFinished for the activity's own URL, then runs the
     * posted work.
     */
    void load() {
        web.getWebViewClient().onPageFinished(a.webView, a.pageUrl);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers a scanner result under the scan request code 20002 and returns the script the
     * activity then evaluated in the page. A null content sends no data intent.
     */
    String scanResult(int code, String content) {
        a.onActivityResult(20002, code, content == null ? null : new Intent().putExtra("SCAN_RESULT", content));
        idle();
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void pairingScanStartsScannerAndDeliversResult() {
        load();
        a.bridge.beginPairingScan(a.bridge.documentNonce);
        // A second request while a scan is pending is ignored, so only one scanner launch is found
        // below.
        a.bridge.beginPairingScan(a.bridge.documentNonce);
        idle();
        ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
        assertEquals(20002, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertEquals(a.getString(R.string.pairing_scan_prompt), scan.intent.getStringExtra("PROMPT_MESSAGE"));
        // The scanner times out after 120000 ms, which is two minutes.
        assertEquals(120000L, scan.intent.getLongExtra("TIMEOUT", 0));
        assertNull(sa.getNextStartedActivityForResult());
        // The result is written as a JSON string literal, so the slash is escaped.
        assertEquals("globalThis.__windowPilotPairingScanResult(\"wp:pair\\/1\");", scanResult(Activity.RESULT_OK, "wp:pair/1"));
    }

    @Test
    public void cancelledOrOversizedScanDeliversNullAndAllowsNewScan() {
        load();
        // A nonce that does not match the document's nonce starts nothing.
        a.bridge.beginPairingScan("wrong");
        idle();
        assertNull(sa.getNextStartedActivityForResult());
        String none = "globalThis.__windowPilotPairingScanResult(null);";
        for (int i = 0; i < 2; i++) {
            a.bridge.beginPairingScan(a.bridge.documentNonce);
            idle();
            assertNotNull(sa.getNextStartedActivityForResult());
            // A cancel and a result of 8193 characters both deliver null. Each round can start a
            // fresh scan, which shows the pending scan is cleared in both cases.
            assertEquals(none, i == 0 ? scanResult(Activity.RESULT_CANCELED, null)
                    : scanResult(Activity.RESULT_OK, "x".repeat(8193)));
        }
    }

    @Test
    public void reloadWorkspaceMovesInterfaceToNewBridge() {
        load();
        NativeAccountBridge old = a.bridge;
        // Reloading swaps in a bridge with a new nonce under the same JavaScript interface name.
        // It also marks the page unloaded and loads HTML carrying the new bridge's bootstrap
        // script.
        old.reloadWorkspace(old.documentNonce);
        idle();
        NativeAccountBridge now = a.bridge;
        assertNotSame(old, now);
        assertNotEquals(old.documentNonce, now.documentNonce);
        assertSame(now, web.getJavascriptInterface("WindowPilotAccountNative"));
        assertSame(a.webView, now.webView);
        assertFalse(a.webViewLoaded);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains(now.bootstrapScript()));
        load();
        // Calls through the retired bridge are ignored even with its own nonce: no scan starts, no
        // reload happens, and invoke answers with ok false.
        old.beginPairingScan(old.documentNonce);
        old.reloadWorkspace(old.documentNonce);
        idle();
        assertNull(sa.getNextStartedActivityForResult());
        assertSame(now, a.bridge);
        assertTrue(old.invoke("{}").contains("\"ok\":false"));
    }

    @Test
    public void keyboardStatePushedOnImeChangeAndRefreshLogsEachStateOnce() {
        String push = "window.windowpilotNativeKeyboardState={visible:";
        load();
        // After load, the page is told the keyboard is hidden with height 0.
        assertTrue(web.getLastEvaluatedJavascript().startsWith(push + "false,height:0/"));
        View d = a.getWindow().getDecorView();
        InsetsController ic = d.getViewRootImpl().getInsetsController();
        // Adds an IME inset 200 pixels tall at the bottom of the decor view, which must be pushed
        // to the page as visible with height 200.
        InsetsState state = new InsetsState(ic.getState(), true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(0, d.getHeight() - 200, d.getWidth(), d.getHeight()).setVisible(true);
        ic.onStateChanged(state);
        idle();
        assertTrue(web.getLastEvaluatedJavascript().startsWith(push + "true,height:200/"));
        // After 250 ms the deferred task asks the page for its own view of the keyboard, through a
        // script whose answer comes back as a JSON array.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(DeferredTask.KEYBOARD_STATE_SCRIPT, web.getLastEvaluatedJavascript());
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        // Only the first answer is logged. A repeat of the same state adds nothing, and an array
        // with a non-boolean entry or too few entries is dropped.
        answer.onReceiveValue("[true,true,true,false,true]");
        answer.onReceiveValue("[true,true,true,false,true]");
        answer.onReceiveValue("[true,true,1,false,true]");
        answer.onReceiveValue("[true,true,null,false]");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppKeyboard");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.startsWith("rootKnown=true rootVisible=true cachedVisible=true domFocused=true"
                + " webVisible=true publishedVisible=true hidden=false mobile=true"));
        // Thirty-one further answers with varying flags drive the retry counter to 32, after which
        // no retry is scheduled.
        for (int i = 0; i < 31; i++) {
            answer.onReceiveValue(String.format("[%b,%b,%b,false,%b]", (i & 1) > 0, (i & 2) > 0, (i & 4) > 0, (i & 8) > 0));
        }
        assertEquals(32, a.retryCount);
        int pushes = a.jsStateVersion;
        // Re-applying the same insets leaves the push version counter unchanged, so nothing new is
        // sent to the page.
        a.webView.dispatchApplyWindowInsets(d.getRootWindowInsets());
        assertEquals(1, a.lastInsetsHeight);
        assertEquals(pushes, a.jsStateVersion);
        assertFalse(a.retryScheduled);
    }

    /**
     * Builds chooser parameters whose createIntent delegates to the supplier, so a test can make
     * intent building throw.
     */
    static WebChromeClient.FileChooserParams chooser(Supplier<Intent> intent) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return intent.get(); }
        };
    }

    static final WebChromeClient.FileChooserParams params = chooser(() -> new Intent(Intent.ACTION_GET_CONTENT));

    @Test
    public void fileChooserResultOrCancelReachesCallbackOnce() {
        load();
        WebChromeClient chrome = web.getWebChromeClient();
        // The chooser starts a pick activity under request code 20001.
        assertTrue(chrome.onShowFileChooser(a.webView, got::add, params));
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(20001, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri file = Uri.parse("content://docs/1");
        a.onActivityResult(20001, Activity.RESULT_OK, new Intent().setData(file));
        // A second result for the same request finds no callback left and is dropped.
        a.onActivityResult(20001, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[] {file}, (Uri[]) got.get(0));
        chrome.onShowFileChooser(a.webView, got::add, params);
        // Cancelling answers the callback with null.
        a.onActivityResult(20001, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertNull(got.get(1));

        // A chooser that cannot be built or launched is answered here once, so the WebView must not answer it too.
        assertTrue(chrome.onShowFileChooser(a.webView, got::add, chooser(() -> { throw new IllegalStateException(); })));
        // Makes starting an activity with no resolving handler fail, so the plain chooser also
        // fails to launch and is answered with null.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(chrome.onShowFileChooser(a.webView, got::add, params));
        assertEquals(Arrays.asList(null, null), got.subList(2, got.size()));
        assertNull(a.filePathCallback);
    }

    @Test
    public void fullscreenVideoCoversPageDeclinesSecondAndRestores() {
        WebChromeClient chrome = web.getWebChromeClient();
        View video = new View(a);
        chrome.onShowCustomView(video, () -> got.add("first"));
        // A second custom view, arriving while one is shown, is declined at once through its own
        // hide callback. The first view stays on top of the container in fullscreen.
        chrome.onShowCustomView(new View(a), () -> got.add("second"));
        assertEquals(List.of("second"), got);
        assertSame(video, a.container.getChildAt(a.container.getChildCount() - 1));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Hiding calls the first view's callback, removes the view and clears the fullscreen flag.
        chrome.onHideCustomView();
        assertEquals(List.of("second", "first"), got);
        assertEquals(-1, a.container.indexOfChild(video));
        assertNull(a.customView);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds a GET request with no headers and no redirect, for the given URL, frame flag and
     * gesture flag.
     */
    static WebResourceRequest req(String url, boolean main, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void navigationOpensOnlyBeianAfterLoadAndCancelsOthers() {
        WebViewClient client = web.getWebViewClient();
        String beian = "https://beian.miit.gov.cn/";
        // The page's own URL loads in the WebView. Before the page has loaded, the external
        // address is swallowed without starting any intent.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, req(a.pageUrl, true, false)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, req(beian, true, true)));
        assertNull(sa.getNextStartedActivity());
        load();
        assertTrue(client.shouldOverrideUrlLoading(a.webView, req(beian, true, true)));
        Intent open = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(beian, open.getDataString());
        // After load, only a user gesture on that exact address opens it. No gesture, a different
        // URL, or even the page URL with a gesture is cancelled with nothing launched.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, req(beian, true, false)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, req(beian + "x", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, req(a.pageUrl, true, true)));
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorOrGoneRendererShowsErrorText() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "down"; }
        };
        // Errors for subresources are ignored. Only a main-frame error tears down the WebView and
        // bridge and shows the load-failure text.
        web.getWebViewClient().onReceivedError(a.webView, req(a.pageUrl + "a.png", false, false), error);
        assertNotNull(a.webView);
        web.getWebViewClient().onReceivedError(a.webView, req(a.pageUrl, true, false), error);
        assertNull(a.webView);
        assertNull(a.bridge);
        assertEquals("连接页面加载失败，请返回后重试。", ((TextView) a.container.getChildAt(0)).getText().toString());
        // Rebuilds a fresh activity so the renderer-gone path starts from a live WebView.
        // Returning true tells the WebView the crash was handled.
        start();
        assertTrue(web.getWebViewClient().onRenderProcessGone(a.webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(a.webView);
        assertEquals("系统 WebView 已停止，请返回后重试。", ((TextView) a.container.getChildAt(0)).getText().toString());
    }

    @Test
    public void bridgeUsableOnlyWhileResumedAndLoadedAndDestroyReleases() {
        NativeAccountBridge bridge = a.bridge;
        // The bridge is refused before load, while paused, and once the activity is finishing.
        assertFalse(a.canUseBridge(bridge));
        load();
        assertTrue(a.canUseBridge(bridge));
        c.pause();
        assertFalse(a.canUseBridge(bridge));
        c.resume();
        a.finish();
        assertFalse(a.canUseBridge(bridge));
        // Leaves a chooser and a custom view open so destroy must close them: the chooser gets
        // null and the custom view's callback runs.
        web.getWebChromeClient().onShowFileChooser(a.webView, got::add, params);
        web.getWebChromeClient().onShowCustomView(new View(a), () -> got.add("hidden"));
        // Destroy must also release the WebView, empty the container and remove the JavaScript
        // interface.
        c.pause().stop().destroy();
        assertEquals(Arrays.asList(null, "hidden"), got);
        assertNull(a.webView);
        assertNull(a.customView);
        assertEquals(0, a.container.getChildCount());
        assertTrue(web.wasDestroyCalled());
        assertNull(web.getJavascriptInterface("WindowPilotAccountNative"));
    }
}
