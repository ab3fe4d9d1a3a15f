/*
 * Drives NativeAccountBridge through its JSON invoke entry on a Robolectric MainActivity, with a
 * stub AndroidKeyStore, to cover request validation, encrypted token storage, the storage-choice
 * dialog, deletion markers and the device ID. The helpers build well-formed requests carrying the
 * current documentNonce. After breakKeystore forces encryption failures, saves fail until the user
 * picks application storage or session-only in the dialog.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.talranex.android.MainActivity;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CredentialStorageTest {
    MainActivity a;
    NativeAccountBridge b;
    File device;

    @Before
    public void start() {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = a.bridge;
        // This is the device-store file under no-backup storage; tests check whether it exists and
        // what it contains.
        device = new File(a.getNoBackupFilesDir(), "device-credentials-v1/00000000-0000-0000-0000-000000000001.json");
    }

    String raw(String request) {
        return b.invoke(request);
    }

    JSONObject call(String op, String value) throws Exception {
        // Builds exactly the four keys the bridge accepts: documentNonce, operation, value and
        // identity. The value is a quoted JSON string or null.
        return new JSONObject(raw("{\"documentNonce\":" + JSONObject.quote(b.documentNonce) + ",\"operation\":\""
                + op + "\",\"value\":" + (value == null ? "null" : JSONObject.quote(value)) + ",\"identity\":null}"));
    }

    boolean ok(String op, String value) throws Exception {
        return call(op, value).getBoolean("ok");
    }

    /** An EC pair left under the device store's AES alias makes its key lookup fail. */
    void breakKeystore() throws Exception {
        // The pair is made through the AndroidKeyStore provider, so it lands in the same store the
        // bridge reads.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder("com.talranex.android.device-credentials.v1",
                KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build());
        g.generateKeyPair();
    }

    AlertDialog confirm() {
        // Idling the main looper runs the posted dialog work. The latest dialog is null when
        // nothing was shown.
        b.confirmCredentialStorage(b.documentNonce);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String choice() {
        // Storage choices reach the page as evaluated scripts, so the last one is the answer.
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    static String delivered(String c) {
        return "globalThis.__windowPilotStorageChoice(\"" + c + "\");";
    }

    @Test
    public void requestChecks() throws Exception {
        assertEquals("{\"ok\":true,\"value\":false}", call("credentialDeletionPending", null).toString());
        String n = JSONObject.quote(b.documentNonce);
        String fail = "{\"ok\":false,\"error\":\"native_account_effect_failed\"}";
        // Each of these must fail with the same generic error: a wrong nonce, missing identity, an
        // extra key, single quotes, a trailing comma, a comment, a malformed unicode escape, a
        // 1000-character non-ASCII value and an unknown operation.
        String[] bad = {
            "{\"documentNonce\":\"AAAA\",\"operation\":\"controllerDeviceID\",\"value\":null,\"identity\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"controllerDeviceID\",\"value\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"controllerDeviceID\",\"value\":null,\"identity\":null,\"x\":1}",
            "{'documentNonce':" + n + ",\"operation\":\"controllerDeviceID\",\"value\":null,\"identity\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"controllerDeviceID\",\"value\":null,\"identity\":null,}",
            "{\"documentNonce\":" + n + ",/*c*/\"operation\":\"controllerDeviceID\",\"value\":null,\"identity\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"controllerDeviceID\",\"value\":\"\\u\uff10\uff10\uff10\uff10\",\"identity\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"controllerDeviceID\",\"value\":\"" + "\u00e9".repeat(1000) + "\",\"identity\":null}",
            "{\"documentNonce\":" + n + ",\"operation\":\"nope\",\"value\":null,\"identity\":null}",
        };
        for (String r : bad) assertEquals(r, fail, raw(r));
        // Failed requests must not create the installation ID as a side effect.
        assertNull(a.getSharedPreferences("windowpilot-controller-device-v1", 0).getString("installation-id", null));
    }

    @Test
    public void saveThenLoad() throws Exception {
        assertTrue(ok("saveRefreshToken", "tok"));
        assertTrue(device.exists());
        // The file on disk must not hold the token in plain text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(device.toPath())).contains("tok"));
        assertEquals("tok", call("loadRefreshToken", null).getString("value"));
        assertNull(b.storageFailure);
        // A token with a newline, or an empty token, is refused, and the stored token stays.
        assertFalse(ok("saveRefreshToken", "a\nb"));
        assertFalse(ok("saveRefreshToken", ""));
        assertEquals("tok", call("loadRefreshToken", null).getString("value"));
    }

    @Test
    public void storageChoiceDialog() throws Exception {
        // A wrong nonce shows no dialog and delivers no choice.
        b.confirmCredentialStorage("AAAA");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(choice());
        // While storage is healthy, confirming shows no dialog and answers cancel at once.
        assertNull(confirm());
        assertEquals(delivered("cancel"), choice());
        breakKeystore();
        assertFalse(ok("saveRefreshToken", "tok"));
        // The recorded failure equals the description of a generic IllegalStateException, and that
        // text appears in the dialog message.
        assertEquals(b.describeStorageFailure(new IllegalStateException()), b.storageFailure);
        AlertDialog d = confirm();
        assertEquals("Remember this login?", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("Reason: Keystore operation failed"));
        // Positive picks application storage, negative picks session only, and cancel answers
        // cancel, each through __windowPilotStorageChoice.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(delivered("application"), choice());
        assertTrue(b.applicationConsent);
        click(confirm(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(delivered("session"), choice());
        assertTrue(b.sessionOnlyChosen);
        confirm().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(delivered("cancel"), choice());
        // The default locale is restored in finally, so later tests keep English strings.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            assertEquals("是否记住登录？", shadowOf(confirm()).getTitle().toString());
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void applicationStorageAfterConsent() throws Exception {
        // Once the key store breaks, device saves fail, and application saves are refused until
        // the dialog grants consent.
        assertTrue(ok("saveRefreshToken", "old"));
        breakKeystore();
        assertFalse(ok("saveApplicationRefreshToken", "tok"));
        assertFalse(ok("saveRefreshToken", "tok"));
        assertFalse(ok("saveApplicationRefreshToken", "tok"));
        click(confirm(), AlertDialog.BUTTON_POSITIVE);
        // After consent, application storage takes the token and the device file is removed.
        assertTrue(ok("saveApplicationRefreshToken", "tok"));
        assertFalse(device.exists());
        assertNull(b.storageFailure);
        assertEquals("tok", call("loadRefreshToken", null).getString("value"));
        // A repeat application save is refused, while a device save succeeds and loads back as
        // tok2.
        assertFalse(ok("saveApplicationRefreshToken", "tok2"));
        assertTrue(ok("saveRefreshToken", "tok2"));
        assertEquals("tok2", call("loadRefreshToken", null).getString("value"));
        assertTrue(ok("deleteRefreshToken", null));
        // Deleting removes both application files and leaves nothing to load.
        assertFalse(b.accountTokenStore.credentialFile.exists() || b.accountTokenStore.keyFile.exists());
        assertEquals(JSONObject.NULL, call("loadRefreshToken", null).get("value"));
    }

    @Test
    public void sessionOnly() throws Exception {
        assertTrue(ok("saveRefreshToken", "tok"));
        // Session-only is refused until the user has chosen it in the dialog.
        assertFalse(ok("useSessionOnly", null));
        breakKeystore();
        ok("saveRefreshToken", "tok");
        click(confirm(), AlertDialog.BUTTON_NEGATIVE);
        // After choosing session only, saves report success but write nothing, and loads return
        // null.
        assertTrue(ok("useSessionOnly", null));
        assertFalse(device.exists());
        assertTrue(ok("saveRefreshToken", "tok2"));
        assertFalse(device.exists());
        assertEquals(JSONObject.NULL, call("loadRefreshToken", null).get("value"));
    }

    @Test
    public void deleteAndLeftoverMarker() throws Exception {
        assertTrue(ok("saveRefreshToken", "tok"));
        assertTrue(ok("deleteRefreshToken", null));
        assertFalse(device.exists());
        assertFalse(call("credentialDeletionPending", null).getBoolean("value"));
        assertEquals(JSONObject.NULL, call("loadRefreshToken", null).get("value"));
        // Creating this marker by hand makes deletion pending: loads and saves fail until
        // deleteRefreshToken removes both the marker and the device file.
        File marker = new File(a.getNoBackupFilesDir(), "account-refresh-deletion.pending");
        assertTrue(ok("saveRefreshToken", "tok"));
        assertTrue(marker.createNewFile());
        assertTrue(call("credentialDeletionPending", null).getBoolean("value"));
        assertFalse(ok("loadRefreshToken", null));
        assertFalse(ok("saveRefreshToken", "tok"));
        assertTrue(ok("deleteRefreshToken", null));
        assertFalse(marker.exists());
        assertFalse(device.exists());
        assertTrue(ok("saveRefreshToken", "tok"));
    }

    @Test
    public void deviceIdAndBinding() throws Exception {
        String id = call("controllerDeviceID", null).getString("value");
        // The ID is a lowercase hyphenated UUID, stable across calls and stored in shared
        // preferences.
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, call("controllerDeviceID", null).getString("value"));
        assertEquals(id, a.getSharedPreferences("windowpilot-controller-device-v1", 0).getString("installation-id", null));
        String one = call("createConnectionBinding", null).getString("value");
        // Each binding is 32 bytes in unwrapped Base64 and differs between calls.
        assertEquals(32, Base64.decode(one, Base64.NO_WRAP).length);
        assertNotEquals(one, call("createConnectionBinding", null).getString("value"));
    }
}
