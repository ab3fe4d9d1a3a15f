/*
 * Starts MainActivity the way a device would and prints one summary. The summary is the error text
 * when the activity shows one; otherwise it gives the page's base URL, whether the marker was
 * swapped for the bridge script, the registered JavaScript interface and the sign-in modes. MARKER
 * is shared with MainActivityTest.
 */
package com.talranex.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Starts the app as a phone would (the keystore installed first, then MainActivity created,
 * started and resumed) and prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String MARKER = "/*__WINDOWPILOT_NATIVE_CREDENTIAL_BOOTSTRAP__*/";

    @Test
    public void start() {
        // The provider is installed before the activity is built, so the activity's keystore
        // lookups reach it first.
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== WindowPilot on Robolectric ==");
        System.out.println(describe(activity));
    }

    static String describe(MainActivity activity) {
        View shown = activity.container.getChildAt(0);
        if (shown instanceof TextView) {
            return "error text: " + ((TextView) shown).getText();
        }
        // Any first child that is not a TextView is taken to be the WebView.
        WebView webView = (WebView) shown;
        ShadowWebView shadow = shadowOf(webView);
        String html = shadow.getLastLoadDataWithBaseURL().data;
        // (?s) lets .* span lines, and the group captures the bracketed list: a page holding
        // oauthModes:Object.freeze(['apple-web']) prints ['apple-web']. With no match, replaceAll
        // returns the whole page unchanged.
        return "base URL: " + webView.getUrl()
                + "\nmarker replaced by bridge script: " + (!html.contains(MARKER)
                        && html.contains(activity.bridge.bootstrapScript()))
                + "\nbridge JavaScript name: WindowPilotAccountNative -> "
                + shadow.getJavascriptInterface("WindowPilotAccountNative")
                + "\nsign-in modes: " + html.replaceAll("(?s).*oauthModes:Object.freeze\\((\\[[^]]*])\\).*", "$1");
    }
}
