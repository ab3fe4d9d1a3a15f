/*
 * Exercises browser and Google sign-in through NativeAccountBridge on a Robolectric activity,
 * reading each answer from the last script the WebView evaluated. start can install a system Play
 * services package with a given certificate and a Google account; only then does the bootstrap
 * script offer google-android-sdk. The stub AuthorizationClient's granted set is cleared before
 * each test, so consent is asked afresh.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import app.keys.TrustedCertificates;
import com.talranex.android.MainActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.signin.AuthorizationClient;
import stubs.signin.AuthorizationResult;
import stubs.signin.PlayServicesVersion;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String STATE = "s".repeat(43);
    /**
     * A complete authorization URL whose state, nonce and challenge are 43 characters each; the
     * bridge must open it unchanged.
     */
    static final String GOOGLE_URL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=web-client&response_type=code"
            + "&state=" + STATE + "&nonce=" + "n".repeat(43)
            + "&redirect_uri=https%3A%2F%2Fapp.example%2Fapi%2Faccount%2Fv1%2Foauth%2Fcallback%2Fgoogle-web"
            + "&scope=openid%20email&code_challenge=" + "c".repeat(43) + "&code_challenge_method=S256";

    MainActivity activity;
    NativeAccountBridge bridge;

    @Before
    public void forgetConsent() {
        AuthorizationClient.granted.clear();
    }

    void start(byte[] playServicesCertificate) {
        if (playServicesCertificate != null) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            gms.applicationInfo = new ApplicationInfo();
            gms.applicationInfo.packageName = gms.packageName;
            gms.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            gms.signatures = new Signature[] {new Signature(playServicesCertificate)};
            // The package is a system app at the minimum version the sign-in path accepts.
            gms.setLongVersionCode(PlayServicesVersion.MINIMUM);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("user@example.com", "com.google"));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.bridge;
        // Robolectric's WebView loads nothing, so onPageFinished is called directly.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.pageUrl);
    }

    String lastScript() {
        // Idling first lets posted answers run before the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    String browserResult(int id, boolean ok) {
        return "globalThis.__windowPilotOAuthBrowserResult(" + JSONObject.quote(bridge.documentNonce) + "," + id + "," + ok + ");";
    }

    @Test
    public void browserSignInOpensAuthorizationPage() {
        start(null);
        bridge.beginOAuthBrowser(bridge.documentNonce, 1, GOOGLE_URL);
        // The page is told true, and the started intent must be a browsable VIEW of exactly the
        // given URL.
        assertEquals(browserResult(1, true), lastScript());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(GOOGLE_URL, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void browserSignInRefusals() {
        start(null);
        // An extra query parameter makes the request fail.
        bridge.beginOAuthBrowser(bridge.documentNonce, 2, GOOGLE_URL + "&extra=1");
        assertEquals(browserResult(2, false), lastScript());
        // An OAuthTask stamped 8 seconds in the past fails when run.
        new OAuthTask(bridge, bridge.documentNonce, SystemClock.elapsedRealtime() - 8000, GOOGLE_URL, 3).run();
        assertEquals(browserResult(3, false), lastScript());
        // While a launch is pending, a new request gets no answer at all, so the last script is
        // still request 3's.
        bridge.browserLaunchPending = true;
        bridge.beginOAuthBrowser(bridge.documentNonce, 4, GOOGLE_URL);
        assertEquals(browserResult(3, false), lastScript());
        bridge.browserLaunchPending = false;
        // After onPause the request fails and no activity is started.
        activity.onPause();
        bridge.beginOAuthBrowser(bridge.documentNonce, 5, GOOGLE_URL);
        assertEquals(browserResult(5, false), lastScript());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Google request payload. expiresIn must be an integer, so the string and fractional variants
     * below fail.
     */
    String payload(String state, Object expiresIn, boolean refreshConsent) throws Exception {
        return new JSONObject().put("client_id", "server-client").put("state", state).put("nonce", "n".repeat(43))
                .put("scope", "openid email").put("expiresIn", expiresIn).put("request_refresh_consent", refreshConsent)
                .toString();
    }

    String googleFailure(int id) {
        return "globalThis.__windowPilotGoogleOAuthResult(" + JSONObject.quote(bridge.documentNonce) + "," + id + ",{\"ok\":false});";
    }

    /** Starts a Google request that needs consent and returns the consent launch. */
    ShadowActivity.IntentSenderRequest beginNeedingConsent(int id) throws Exception {
        bridge.beginGoogleOAuth(bridge.documentNonce, id, payload(STATE, 60, true));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(consent);
        // The consent launch uses the request code kept on the helper, which is at least 0x6000.
        assertEquals(consent.requestCode, bridge.googleSignIn.pendingRequestCode);
        assertTrue(consent.requestCode >= 0x6000);
        return consent;
    }

    Intent consentAnswer() {
        return new Intent().putExtra("account", "user@example.com").putExtra("client_id",
                "server-client").putExtra("scopes", "openid email");
    }

    @Test
    public void googleSignInDeliversTokensAfterConsent() throws Exception {
        start(TrustedCertificates.placeholderBytes());
        assertTrue(bridge.bootstrapScript().contains("['apple-web','google-android-sdk']"));
        ShadowActivity.IntentSenderRequest consent = beginNeedingConsent(1);
        activity.onActivityResult(consent.requestCode, Activity.RESULT_OK, consentAnswer());
        String script = lastScript();
        String prefix = "globalThis.__windowPilotGoogleOAuthResult(" + JSONObject.quote(bridge.documentNonce) + ",1,";
        assertTrue(script, script.startsWith(prefix));
        // Strips the prefix and the trailing ");" to leave the reply object.
        JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        assertTrue(reply.getBoolean("ok"));
        JSONObject value = reply.getJSONObject("value");
        assertEquals(STATE, value.getString("state"));
        // Decodes the ID token's payload segment to check its audience and email.
        String claims = new String(android.util.Base64.decode(value.getString("identityToken").split("\\.")[1],
                android.util.Base64.URL_SAFE));
        assertEquals("server-client", new JSONObject(claims).getString("aud"));
        assertEquals("user@example.com", new JSONObject(claims).getString("email"));
        assertTrue(value.getString("authorizationCode").startsWith("4/"));

        // The account has consented: the next sign-in, without a refresh consent, needs no screen.
        bridge.beginGoogleOAuth(bridge.documentNonce, 2, payload(STATE, 60, false));
        assertTrue(lastScript().startsWith(prefix.replace(",1,", ",2,") + "{\"ok\":true"));
        // No new consent launch happened; the last request is still the first one.
        assertEquals(consent, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void googleSignInFailures() throws Exception {
        start(null);
        // Without the package only apple-web is offered, and Google requests fail.
        assertTrue(bridge.bootstrapScript().contains("oauthModes:Object.freeze(['apple-web'])"));
        bridge.beginGoogleOAuth(bridge.documentNonce, 1, payload(STATE, 60, true));
        assertEquals(googleFailure(1), lastScript());
        // Finishing and starting again installs the package for the rest of the test.
        activity.finish();
        start(TrustedCertificates.placeholderBytes());
        // An extra key, a string expiresIn and a fractional expiresIn each fail.
        bridge.beginGoogleOAuth(bridge.documentNonce, 2, payload(STATE, 60, true).replace("\"scope\"", "\"extra\":1,\"scope\""));
        assertEquals(googleFailure(2), lastScript());
        bridge.beginGoogleOAuth(bridge.documentNonce, 3, payload(STATE, "60", true));
        assertEquals(googleFailure(3), lastScript());
        bridge.beginGoogleOAuth(bridge.documentNonce, 4, payload(STATE, 60.5, true));
        assertEquals(googleFailure(4), lastScript());

        // A cancelled consent fails the request.
        ShadowActivity.IntentSenderRequest consent = beginNeedingConsent(5);
        activity.onActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(googleFailure(5), lastScript());
        // A cancelled consent also clears the pending request.
        assertNull(bridge.webBridge.pending);

        // A token over 4096 characters is not delivered, and the request is over.
        beginNeedingConsent(6);
        SignInRequest signIn = bridge.webBridge.signIn;
        GoogleSignInHelper.completeSignIn(new AuthorizationResult("x".repeat(4097), null), bridge.googleSignIn.pendingCallback);
        // The last answer is still request 5's, so request 6 got none, yet its sign-in is no
        // longer waiting.
        assertEquals(googleFailure(5), lastScript());
        assertFalse(bridge.webBridge.requests.isWaiting(signIn));

        // A cancel naming another state keeps the request; its own state clears it without an answer.
        beginNeedingConsent(7);
        // A cancel with a different state is ignored.
        bridge.cancelGoogleOAuth(bridge.documentNonce, "other");
        assertNotNull(bridge.webBridge.pending);
        bridge.cancelGoogleOAuth(bridge.documentNonce, STATE);
        assertNull(bridge.webBridge.pending);
        assertEquals(googleFailure(5), lastScript());

        // A request left unanswered fails when its lifetime ends.
        beginNeedingConsent(8);
        // Idling 60 seconds, the payload's expiresIn, lets the lifetime end, and the request
        // fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(googleFailure(8), lastScript());
    }
}
