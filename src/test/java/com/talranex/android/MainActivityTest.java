/*
 * Robolectric tests of how MainActivity starts. The first test checks a normal start: the WebView
 * loads the bundled page with the bridge's bootstrap script inlined where the marker was, the
 * bridge is registered as the page's JavaScript interface and shares that WebView, and the window
 * bars are black. The second test uses startWithPage to swap in pages whose marker is missing or
 * doubled. It expects the activity to show only an error text in those cases.
 */
package com.talranex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageWithBridge() {
        // setup() runs create, start, postCreate, resume and visible, so everything the activity
        // wires up in those callbacks is in place before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(activity.webView);
        assertEquals("https://203.0.113.16/", activity.webView.getUrl());
        String html = shadow.getLastLoadDataWithBaseURL().data;
        assertFalse(html.contains(StartApp.MARKER));
        assertTrue(html.contains("<script>" + activity.bridge.bootstrapScript() + "</script>"));
        // assertSame rather than assertEquals: the registered interface must be the very bridge
        // object the activity keeps.
        assertSame(activity.bridge, shadow.getJavascriptInterface("WindowPilotAccountNative"));
        assertSame(activity.webView, activity.bridge.webView);
        // No Play services on a plain start: only the web sign-in is offered.
        assertTrue(activity.bridge.bootstrapScript().contains("oauthModes:Object.freeze(['apple-web'])"));
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarDividerColor());
    }

    @Test
    public void badMarkerShowsErrorText() throws Exception {
        // One page has no marker and the other has it twice, and both must be refused. A page is
        // used only when it holds the marker exactly once.
        for (String page : new String[] {"<script></script>",
                "<script>" + StartApp.MARKER + StartApp.MARKER + "</script>"}) {
            MainActivity activity = startWithPage(page);
            // Both fields stay null because the activity stops before building the WebView and
            // bridge. That leaves the error TextView as the container's sole child.
            assertNull(activity.webView);
            assertNull(activity.bridge);
            assertEquals(1, activity.container.getChildCount());
            assertEquals("安装包内置界面、账号服务配置或本机安全组件无效。",
                    ((TextView) activity.container.getChildAt(0)).getText().toString());
        }
    }

    /** Starts MainActivity with its bundled page replaced by html. */
    static MainActivity startWithPage(String html) throws Exception {
        File apk = File.createTempFile("page", ".apk");
        // Closing the stream through try-with-resources writes the zip's central directory, which
        // ApkAssets needs before it can read the entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/windowpilot/WindowPilotMobile.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
        }
        // The page's zip is added last, so its asset hides the bundled one while the activity starts.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        ApkAssets[] original = assets.getApkAssets();
        ApkAssets[] patched = Arrays.copyOf(original, original.length + 1);
        patched[original.length] = ApkAssets.loadFromPath(apk.getPath());
        // The second argument invalidates cached asset lookups, so the activity's read sees the
        // new entry.
        assets.setApkAssets(patched, true);
        try {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            // The original set is restored in finally, even when the start throws, so later tests
            // get the bundled page. The returned activity has already read its page during setup.
            assets.setApkAssets(original, true);
        }
    }
}
