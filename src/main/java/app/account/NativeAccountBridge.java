/*
 * Lets page script in a WebView load, save and delete a refresh token, read a per-install
 * identifier, and get and use device proof keys. Each JavaScript entry point first checks the
 * per-instance nonce made in the constructor and embedded by bootstrapScript; calls without it are
 * refused. Synchronous work goes through invoke, which takes a four-field JSON envelope and
 * returns an ok/value JSON reply. Interactive steps (storage confirmation, pairing scan, OAuth
 * browser or sign-in) are posted to the UI thread and answered later by calling page globals
 * through evaluateJavascript. A deletion marker file gates credential reads and writes until a
 * started deletion completes.
 */
package app.account;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.bridge.WebBridge;
import app.concurrent.HandlerExecutor;
import app.credentials.DeviceCredentialStore;
import app.keys.DeviceKeyAttestor;
import app.proof.SignResult;
import com.talranex.android.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.signin.SignInReply;

public final class NativeAccountBridge {
    public final MainActivity activity; public final Context appContext; public final GoogleSignInHelper googleSignIn;
    public final WebBridge webBridge; public final DeviceKeyAttestor deletionMarker; public final DeviceCredentialStore tokenStore;
    public final CredentialStore accountTokenStore; public final DeviceKeyAttestor deviceProofKey; public final String documentNonce;
    /**
     * The volatile fields are read on the JavaScript-interface thread and may be written
     * elsewhere. webView must be assigned before any nonce validates, and while it is null every
     * bridge call is refused.
     */
    public volatile WebView webView; public volatile String storageFailure; public volatile boolean applicationConsent;
    /**
     * These flags track outstanding interactive flows; of them, the code here clears only
     * storageChoicePending, in deliverStorageChoice.
     */
    public volatile boolean sessionOnlyChosen; public boolean storageChoicePending; public boolean scanPending; public boolean browserLaunchPending;

    public NativeAccountBridge(MainActivity activity) {
        this.activity = activity; appContext = activity.getApplicationContext(); googleSignIn = new GoogleSignInHelper(activity);
        Handler handler = new Handler(Looper.getMainLooper());
        webBridge = new WebBridge(googleSignIn, new HandlerExecutor(1, handler),
            new ElapsedClock(), new WebViewReadyCheck(this));
        // The marker attestor is given the no-backup files directory, and deleteCredentials treats
        // its holder as the marker File.
        deletionMarker = new DeviceKeyAttestor(appContext.getNoBackupFilesDir()); tokenStore = new DeviceCredentialStore(appContext);
        // The fixed-alias key is the unscoped proof key; resolveProofKey builds per-device keys by
        // appending a device UUID to this alias.
        accountTokenStore = new CredentialStore(appContext); deviceProofKey = new DeviceKeyAttestor(
            "com.talranex.android.local-device-proof-key");
        // 32 random bytes in URL-safe base64 with no padding give a 43-character nonce. Only the
        // string is kept, and the raw bytes are zeroed.
        byte[] nonce = randomBytes(); try {
            documentNonce = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } finally { Arrays.fill(nonce, (byte) 0); }
    }

    /**
     * Walks at most five levels of the cause chain and joins simple class names with "/". Messages
     * are never included, and any type not on the list becomes "OtherException". For example, an
     * IllegalStateException wrapping an IOException yields "IllegalStateException/IOException".
     */
    public static String describeFailureChain(Exception failure) {
        StringBuilder builder = new StringBuilder(); Throwable cause = failure;
        // The depth cap also stops the loop on a chain that refers back to itself.
        for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) {
            String name = cause.getClass().getSimpleName();
            // Only well-known exception types are named in the log.
            if (!Arrays.asList("IllegalStateException", "IllegalArgumentException",
                "InvalidAlgorithmParameterException", "InvalidKeyException", "KeyPermanentlyInvalidatedException",
                "UserNotAuthenticatedException", "KeyStoreException", "UnrecoverableKeyException",
                "ProviderException", "AEADBadTagException", "IOException", "FileNotFoundException",
                "AtomicMoveNotSupportedException", "JSONException", "SecurityException").contains(name)) {
                name = "OtherException"; }
            if (builder.length() > 0) builder.append("/");
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Builds the script the page runs to reach this bridge, with the nonce inlined as a
     * JSON-quoted literal. Result callbacks are defined as non-writable, non-configurable globals.
     * Each callback takes its single pending entry and clears it before settling, so a repeated or
     * late delivery is ignored.
     */
    public final String bootstrapScript() {
        // call() wraps the synchronous invoke and throws unless the reply has ok === true. The
        // browser and sign-in callbacks also require the nonce and the current sequence id.
        // Browser opens time out after 10 s. Sign-in needs expiresIn in 1..600 seconds, and on
        // timeout it sends cancelGoogleOAuth. The sign-in mode is offered only if the helper is
        // ready when the script is built. Binary results arrive as base64 and are turned into
        // Uint8Array.
        return "(() => {const documentNonce=" + JSONObject.quote(documentNonce)
            + ";const call=(operation,value=null,identity=null)=>{const raw=window.WindowPilotAccountNative.invoke(JSON.stringify({documentNonce,operation,value,identity}));const reply=JSON.parse(raw);if(!reply||reply.ok!==true)throw new Error('native_account_effect_failed');return Promise.resolve(reply.value);};const decode=value=>Uint8Array.from(atob(value),c=>c.charCodeAt(0));const encode=value=>{let raw='';for(const byte of value)raw+=String.fromCharCode(byte);return btoa(raw);};let storagePending=null;Object.defineProperty(globalThis,'__windowPilotStorageChoice',{configurable:false,writable:false,value:value=>{const pending=storagePending;storagePending=null;if(pending)pending(value);}});let scanPending=null;Object.defineProperty(globalThis,'__windowPilotPairingScanResult',{configurable:false,writable:false,value:value=>{const pending=scanPending;scanPending=null;if(!pending)return;typeof value==='string'&&value.length?pending.resolve(value):pending.reject();}});let oauthPending=null;let oauthSequence=0;Object.defineProperty(globalThis,'__windowPilotOAuthBrowserResult',{configurable:false,writable:false,value:(nonce,id,ok)=>{if(nonce!==documentNonce||!oauthPending||oauthPending.id!==id)return;const pending=oauthPending;oauthPending=null;if(!pending)return;clearTimeout(pending.timer);ok===true?pending.resolve(true):pending.reject(new Error('oauth_browser_unavailable'));}});let googlePending=null;let googleSequence=0;Object.defineProperty(globalThis,'__windowPilotGoogleOAuthResult',{configurable:false,writable:false,value:(nonce,id,result)=>{if(nonce!==documentNonce||!googlePending||googlePending.id!==id)return;const pending=googlePending;googlePending=null;clearTimeout(pending.timer);result&&result.ok===true?pending.resolve(result.value):pending.reject(new Error('oauth_google_failed'));}});const cancelGoogle=state=>{if(!googlePending||googlePending.state!==state)return;const pending=googlePending;googlePending=null;clearTimeout(pending.timer);try{window.WindowPilotAccountNative.cancelGoogleOAuth(documentNonce,state);}finally{pending.reject(new Error('oauth_cancelled'));}};const openGoogle=options=>{if(googlePending)return Promise.reject(new Error('oauth_pending'));const p=options.parameters;if(!p||!Number.isInteger(options.expiresIn)||options.expiresIn<1||options.expiresIn>600)return Promise.reject(new Error('oauth_request_invalid'));return new Promise((resolve,reject)=>{const id=++googleSequence;const timer=setTimeout(()=>cancelGoogle(p.state),options.expiresIn*1000);googlePending={id,state:p.state,resolve,reject,timer};try{window.WindowPilotAccountNative.beginGoogleOAuth(documentNonce,id,JSON.stringify({...p,expiresIn:options.expiresIn}));}catch{clearTimeout(timer);googlePending=null;reject(new Error('oauth_google_unavailable'));}});};globalThis.windowPilotNativeAccount=Object.freeze({brokerOrigin:"
            + JSONObject.quote("https://203.0.113.10") + ",appVersion:" + JSONObject.quote("0.1.82 (84)") + ",hostTunnelEnabled:true,proofIdentityVersion:1,oauthCallbackOrigin:" + JSONObject.quote("https://oauth.example") + ",oauthModes:Object.freeze("
            + (googleSignIn.isReadyForSignIn() ? "['apple-web','google-android-sdk']" : "['apple-web']")
            + "),cancelOAuthBrowser:state=>cancelGoogle(state),openOAuthBrowser:(url,options={})=>{if(options.mode==='google-android-sdk')return openGoogle(options);if(oauthPending)return Promise.reject(new Error('oauth_browser_pending'));return new Promise((resolve,reject)=>{const id=++oauthSequence;const timer=setTimeout(()=>{if(!oauthPending||oauthPending.id!==id)return;oauthPending=null;reject(new Error('oauth_browser_timeout'));},10000);oauthPending={resolve,reject,timer,id};try{window.WindowPilotAccountNative.beginOAuthBrowser(documentNonce,id,url);}catch{clearTimeout(timer);oauthPending=null;reject(new Error('oauth_browser_unavailable'));}});},reloadWorkspace:()=>window.WindowPilotAccountNative.reloadWorkspace(documentNonce),credentialDeletionPending:()=>call('credentialDeletionPending'),loadRefreshToken:()=>call('loadRefreshToken'),saveRefreshToken:value=>call('saveRefreshToken',value),saveApplicationRefreshToken:value=>call('saveApplicationRefreshToken',value),useSessionOnly:()=>call('useSessionOnly'),confirmCredentialStorage:()=>{if(storagePending)return Promise.reject();return new Promise(resolve=>{storagePending=resolve;window.WindowPilotAccountNative.confirmCredentialStorage(documentNonce);});},deleteRefreshToken:()=>call('deleteRefreshToken'),controllerDeviceID:()=>call('controllerDeviceID'),createConnectionBinding:async()=>decode(await call('createConnectionBinding')),deviceProofKeyBinding:async identity=>decode(await call('deviceProofKeyBinding',null,identity)),pairingIdentity:async identity=>{const value=await call('pairingIdentity',null,identity);return Object.freeze({displayName:value.displayName,platform:value.platform,publicKey:decode(value.publicKey),keyBinding:decode(value.keyBinding)});},scanPairingInvitation:()=>{if(scanPending)return Promise.reject();return new Promise((resolve,reject)=>{scanPending={resolve,reject};window.WindowPilotAccountNative.beginPairingScan(documentNonce);});},signDeviceProof:async(value,identity)=>decode(await call('signDeviceProof',encode(value),identity))});})();";
    }

    /**
     * Sends a sign-in outcome to the page. The nonce and id are echoed so the page can match them
     * against its pending request. Any failure here is swallowed, which leaves the page's own
     * timer to settle the request.
     */
    public final void deliverGoogleResult(String nonce, int id, SignInReply result) {
        if (!isValidNonce(nonce)) return;
        // A null result gives {"ok":false}, which the page turns into an oauth_google_failed
        // rejection. Otherwise first, second and third map to state, identityToken and
        // authorizationCode.
        try { JSONObject reply = new JSONObject().put("ok", result != null);
            if (result != null) reply.put("value", new JSONObject().put("state", (String) result.first)
                .put("identityToken", (String) result.second).put("authorizationCode", (String) result.third));
            webView.evaluateJavascript("globalThis.__windowPilotGoogleOAuthResult(" + JSONObject.quote(nonce) + "," + id + ","
                + reply.toString() + ");", null);
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized, so only one operation runs on this bridge at a time. Requests over 2048 UTF-8
     * bytes, or made before a WebView is attached, are refused before parsing.
     */
    @JavascriptInterface public synchronized String invoke(String request) {
        // The log label starts as "invalidRequest" and is replaced only by an allow-listed name,
        // so page-supplied text never reaches the log.
        String operation = "invalidRequest"; try {
            if (webView == null || request == null || request.getBytes(StandardCharsets.UTF_8).length > 2048) {
                throw new IllegalArgumentException("native account request is invalid"); }
            OAuthValidator.checkStrictJson(request);
            JSONObject envelope = new JSONObject(request);
            // The envelope must have exactly these four keys. A missing or extra key, or a wrong
            // nonce, is rejected.
            if (envelope.length() != 4 || !envelope.has("documentNonce") || !envelope.has("operation")
                || !envelope.has("value") || !envelope.has("identity")
                || !isValidNonce(envelope.getString("documentNonce"))) {
                throw new IllegalArgumentException("native account request schema mismatch"); }
            // "credentialDeletionPending" is not on the logging list, so a failure in it is logged
            // as invalidRequest.
            String requested = envelope.getString("operation");
            // Only these operation names are written to the log.
            if (Arrays.asList("loadRefreshToken", "saveRefreshToken", "deleteRefreshToken",
                "saveApplicationRefreshToken", "useSessionOnly", "controllerDeviceID",
                "createConnectionBinding", "deviceProofKeyBinding", "pairingIdentity", "signDeviceProof")
                .contains(requested)) { operation = requested; }
            Object result = null;
            switch (requested) {
                // Reads prefer the application-level credential file when it exists, and fall back
                // to the device credential store otherwise. The deletion check runs before either.
                case "loadRefreshToken": {
                    deletionMarker.checkNoDeletionPending(); boolean exists;
                    // Existence is checked while holding the accountTokenStore lock.
                    synchronized (accountTokenStore) { exists = accountTokenStore.credentialFile.exists(); }
                    result = exists ? accountTokenStore.readCredential() : tokenStore.read(); break; }
                case "saveRefreshToken": {
                    deletionMarker.checkNoDeletionPending();
                    // Once session-only was chosen, saves report success without storing anything.
                    if (sessionOnlyChosen) { result = true; break; }
                    boolean exists;
                    synchronized (accountTokenStore) { exists = accountTokenStore.credentialFile.exists(); }
                    // If an application-level file already exists, the token keeps going there.
                    // Otherwise it goes to the device store.
                    if (exists) {
                        accountTokenStore.saveCredential(envelope.getString("value"));
                    } else try {
                        tokenStore.store(envelope.getString("value")); storageFailure = null;
                    } catch (RuntimeException failure) {
                        // The failure is turned into a user-facing message before being rethrown.
                        // That recorded message later allows saveApplicationRefreshToken.
                        storageFailure = describeStorageFailure(failure); throw failure;
                    }
                    result = true; break; }
                case "saveApplicationRefreshToken":
                    deletionMarker.checkNoDeletionPending();
                    // Both a granted consent and a prior device-store failure are needed. Consent
                    // is used up before saving, so each consent allows exactly one save.
                    if (!applicationConsent || storageFailure == null) {
                        throw new IllegalStateException("Application storage consent is required"); }
                    applicationConsent = false; accountTokenStore.saveCredential(envelope.getString("value"));
                    // After the application copy is written, the device-store copy is removed. If
                    // that removal fails, the application copy is deleted too, any failure from
                    // that delete is attached as suppressed, and the original cleanup error is
                    // rethrown.
                    try { tokenStore.delete(); } catch (RuntimeException cleanupFailure) {
                        try { accountTokenStore.deleteAll(); } catch (RuntimeException applicationFailure) {
                            cleanupFailure.addSuppressed(applicationFailure); }
                        throw cleanupFailure; } storageFailure = null; result = true; break;
                case "useSessionOnly":
                    // Requires the session-only flag to be set beforehand. If deletion fails, the
                    // flag is reset so later saves stop being skipped.
                    if (!sessionOnlyChosen) throw new IllegalStateException("Session-only choice is required");
                    try { deleteCredentials(); } catch (RuntimeException failure) {
                        sessionOnlyChosen = false; throw failure; }
                    result = true; break;
                case "deleteRefreshToken":
                    // Both choices are cleared before deleting, so a later save is not skipped and
                    // needs fresh consent.
                    sessionOnlyChosen = false; applicationConsent = false; deleteCredentials();
                    result = true; break;
                case "credentialDeletionPending":
                    result = deletionMarker.isDeletionPending(); break;
                case "controllerDeviceID":
                    result = controllerDeviceId(); break;
                case "createConnectionBinding":
                    // A fresh 32-byte value in standard base64, which is 44 characters.
                    result = Base64.encodeToString(randomBytes(), Base64.NO_WRAP); break;
                case "deviceProofKeyBinding": {
                    DeviceKeyAttestor proofKey = resolveProofKey(envelope, false);
                    // The key binding is the identity's secondBytes. It is copied before encoding.
                    byte[] binding = proofKey.getDeviceIdentity().secondBytes;
                    result = Base64.encodeToString(Arrays.copyOf(binding, binding.length), Base64.NO_WRAP);
                    break;
                }
                // Only this operation passes legacyAllowed = true, so only it can honour
                // create:true. The display name falls back to "Android" when the model is null or
                // blank, and the byte copies are zeroed after encoding.
                case "pairingIdentity": {
                    DeviceKeyAttestor proofKey = resolveProofKey(envelope, true);
                    ByteSecrets identity = proofKey.getDeviceIdentity();
                    byte[] publicKey = Arrays.copyOf(identity.firstBytes, identity.firstBytes.length);
                    byte[] binding = Arrays.copyOf(identity.secondBytes, identity.secondBytes.length);
                    try {
                        JSONObject reply = new JSONObject();
                        String model = android.os.Build.MODEL == null ? "Android" : android.os.Build.MODEL.trim();
                        reply.put("displayName", model.isEmpty() ? "Android" : model);
                        reply.put("platform", "android");
                        reply.put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
                        reply.put("keyBinding", Base64.encodeToString(binding, Base64.NO_WRAP));
                        result = reply;
                    } finally {
                        Arrays.fill(publicKey, (byte) 0); Arrays.fill(binding, (byte) 0); }
                    break;
                }
                case "signDeviceProof":
                    result = signProof(envelope.getString("value"), resolveProofKey(envelope, false)); break;
                default: throw new IllegalArgumentException("native account operation is invalid");
            } JSONObject reply = new JSONObject(); reply.put("ok", true); reply.put("value",
            result == null ? JSONObject.NULL : result); return reply.toString();
        } catch (Exception failure) {
            // Only the allow-listed label and the cleaned cause chain are logged. The page always
            // gets the same fixed error reply.
            Log.w("NativeAccount", operation + ":" + describeFailureChain(failure));
            return "{\"ok\":false,\"error\":\"native_account_effect_failed\"}";
        }
    }

    /**
     * The asynchronous entry points return silently on a bad nonce. Their work runs on the UI
     * thread through task objects, and results come back through the page globals.
     */
    @JavascriptInterface public void confirmCredentialStorage(String nonce) {
        if (!isValidNonce(nonce)) return; activity.runOnUiThread(new AccountTask(this, 1));
    }
    @JavascriptInterface public void beginPairingScan(String nonce) {
        if (!isValidNonce(nonce)) return; activity.runOnUiThread(new AccountTask(this, 2));
    }
    /**
     * An id below 1 is ignored, which matches the page's sequence counters that start at 1. The
     * elapsed-realtime value taken at request time is passed to the task as a generation stamp.
     */
    @JavascriptInterface public void beginOAuthBrowser(String nonce,int id,String url) {
        if (!isValidNonce(nonce) || id < 1) return;
        long generation = SystemClock.elapsedRealtime(); activity.runOnUiThread(new OAuthTask(this,nonce,generation,url,id));
    }
    @JavascriptInterface public void beginGoogleOAuth(String nonce,int id,String parameters) {
        if (!isValidNonce(nonce) || id < 1) return;
        long generation = SystemClock.elapsedRealtime(); activity.runOnUiThread(new OAuthTask(this,nonce,parameters,generation,id));
    }
    @JavascriptInterface public void cancelGoogleOAuth(String nonce,String state) {
        if (!isValidNonce(nonce)) return; activity.runOnUiThread(new CredentialClearTask(this,nonce,state));
    }
    @JavascriptInterface public void reloadWorkspace(String nonce) {
        if (!isValidNonce(nonce)) return; activity.runOnUiThread(new AccountTask(this,0));
    }

    /**
     * Returns a lazily created random UUID that persists in private preferences, always in lower
     * case. A stored value that is not a valid UUID makes UUID.fromString throw.
     */
    public final String controllerDeviceId() {
        SharedPreferences preferences = appContext.getSharedPreferences("windowpilot-controller-device-v1", Context.MODE_PRIVATE);
        String stored = preferences.getString("installation-id", null);
        if (stored != null) return UUID.fromString(stored).toString().toLowerCase(Locale.ROOT);
        String created = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        // commit() is synchronous, and the value is read back, so a failed write is known before
        // the new identifier is returned.
        if (!preferences.edit().putString("installation-id", created).commit()
            || !created.equals(preferences.getString("installation-id", null))) {
            throw new IllegalStateException("controller identifier write failed"); }
        return created;
    }

    public final void deliverStorageChoice(String choice) {
        // The flag is cleared even when no WebView is attached. In that case the choice is dropped
        // and the page promise stays pending.
        storageChoicePending = false; WebView view = webView;
        if (view != null) view.evaluateJavascript("globalThis.__windowPilotStorageChoice(" + JSONObject.quote(choice) + ");", null);
    }

    /**
     * The first matching cause in the chain picks a user-facing message, and a chain with no match
     * gets the general message. It is stored in storageFailure.
     */
    public final String describeStorageFailure(RuntimeException failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof UserNotAuthenticatedException) {
                KeyguardManager keyguard = appContext.getSystemService(KeyguardManager.class);
                int sdk = Build.VERSION.SDK_INT;
                // For example, with SDK 33 and no secure lock screen, the first message is used;
                // with SDK 30 and the same cause, the second.
                if (sdk >= 31 && sdk <= 34 && keyguard != null && !keyguard.isDeviceSecure()) {
                    return "\u6b64\u8bbe\u5907\u672a\u8bbe\u7f6e\u9501\u5c4f\u5bc6\u7801\uff0cAndroid 12\u201314 \u7684\u7cfb\u7edf\u9650\u5236\u4f7f\u5f53\u524d\u5bc6\u94a5\u4e0d\u53ef\u7528\u3002\u8bbe\u7f6e\u9501\u5c4f\u5bc6\u7801\u540e\u53ef\u91cd\u8bd5\u7cfb\u7edf\u5bc6\u94a5\u5e93\u4fdd\u5b58\u3002"; }
                return "\u7cfb\u7edf\u5c1a\u672a\u6388\u6743\u4f7f\u7528\u5bc6\u94a5\uff0c\u8bf7\u89e3\u9501\u8bbe\u5907\u540e\u91cd\u8bd5\u3002";
            }
            if (cause instanceof KeyPermanentlyInvalidatedException) {
                return "\u7cfb\u7edf\u5bc6\u94a5\u5df2\u5931\u6548\uff0c\u53ef\u80fd\u4e0e\u9501\u5c4f\u6216\u8bbe\u5907\u5b89\u5168\u8bbe\u7f6e\u53d8\u5316\u6709\u5173\u3002"; }
            if (cause instanceof IOException) {
                return "\u672c\u673a\u5b58\u50a8\u8bfb\u5199\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5269\u4f59\u7a7a\u95f4\u3002"; }
        }
        return "\u7cfb\u7edf\u5bc6\u94a5\u5e93\u64cd\u4f5c\u5931\u8d25\uff0c\u6682\u65f6\u65e0\u6cd5\u786e\u5b9a\u66f4\u5177\u4f53\u7684\u539f\u56e0\u3002";
    }

    /**
     * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
     * differ. A null WebView makes every nonce invalid.
     */
    public final boolean isValidNonce(String candidate) { return candidate != null && webView != null
        && MessageDigest.isEqual(candidate.getBytes(StandardCharsets.US_ASCII),
        documentNonce.getBytes(StandardCharsets.US_ASCII)); }
    /**
     * A null identity selects the unscoped key, which must report state 2 after createProofKey.
     * Otherwise identity must have exactly four keys: integer schemaVersion equal to 1, deviceID,
     * keyReference and boolean create.
     */
    public final DeviceKeyAttestor resolveProofKey(JSONObject envelope, boolean legacyAllowed) throws JSONException {
        if (envelope.isNull("identity")) {
            if (deviceProofKey.createProofKey().state != 2) {
                throw new IllegalStateException("device proof key is unavailable"); }
            return deviceProofKey;
        } JSONObject identity = envelope.getJSONObject("identity"); if (identity.length() != 4
            || !(identity.opt("schemaVersion") instanceof Integer) || identity.getInt("schemaVersion") != 1
            || !identity.has("deviceID") || !identity.has("keyReference") || !(identity.opt("create") instanceof Boolean)) {
            throw new IllegalArgumentException("proof identity context is invalid"); } String deviceId = identity.getString("deviceID");
        // The device ID must be a canonical lower-case UUID string. An upper-case form parses, but
        // toString lower-cases it, so the equality check fails.
        UUID parsed = UUID.fromString(deviceId); if (!parsed.toString().equals(deviceId)) {
            throw new IllegalArgumentException("proof identity device is invalid"); } String keyReference = identity.getString("keyReference");
        // "legacy" is accepted only when deviceID equals this install's controller ID, and
        // "scoped" only when it does not. For example, scoped with the controller's own ID is
        // rejected.
        boolean legacy = "legacy".equals(keyReference); if ((!legacy && !"scoped".equals(keyReference))
            || legacy != deviceId.equals(controllerDeviceId())) {
            throw new IllegalArgumentException("proof identity reference is invalid"); }
        DeviceKeyAttestor proofKey = legacy ? deviceProofKey : new DeviceKeyAttestor(
            "com.talranex.android.local-device-proof-key.account-device." + deviceId);
        // create:true is rejected unless the caller allows it, and creation must report state 2.
        if (identity.getBoolean("create")) {
            if (!legacyAllowed || proofKey.createProofKey().state != 2) {
                throw new IllegalStateException("device proof key creation is unavailable"); } }
        // getDeviceIdentity is called before returning, and its result is not used here.
        proofKey.getDeviceIdentity(); return proofKey;
    }
    /**
     * Checks a 104-byte message, asks the key to sign its device ID and public key, and returns
     * the DER signature in base64. All decoded copies are zeroed in the finally block.
     */
    public static String signProof(String encoded, DeviceKeyAttestor proofKey) {
        byte[] message = null; byte[] deviceId = null; byte[] publicKey = null;
        try { message = Base64.decode(encoded, Base64.NO_WRAP);
            // 8-byte header, two 32-byte fields, then the 32-byte key binding.
            if (message.length != 104
                || !Arrays.equals(Arrays.copyOfRange(message, 0, 8), "WPPROOF0".getBytes(StandardCharsets.US_ASCII))) {
                throw new IllegalArgumentException("proof message is invalid"); }
            // The binding in bytes 72..104 must match the key's current binding, so a proof is
            // refused if the key changed after the page read it.
            byte[] currentKey = proofKey.getDeviceIdentity().secondBytes;
            byte[] expectedKey = Arrays.copyOf(currentKey, currentKey.length);
            try { if (!MessageDigest.isEqual(expectedKey, Arrays.copyOfRange(message, 72, 104))) {
                    throw new IllegalArgumentException("proof key binding changed"); } } finally { Arrays.fill(expectedKey, (byte) 0); }
            // Bytes 8..40 are the device ID and bytes 40..72 are the public key.
            deviceId = Arrays.copyOfRange(message, 8, 40); publicKey = Arrays.copyOfRange(message, 40, 72);
            SignResult result = proofKey.signProofRequest(deviceId, publicKey);
            ByteSecrets signed = (ByteSecrets) result.value;
            // Signing must return status 1 and a non-null ByteSecrets.
            if (signed == null || result.status != 1) {
                throw new IllegalStateException("device proof signing failed"); }
            if (signed == null) throw new IllegalStateException("device proof signing did not succeed");
            byte[] expected = signed.firstBytes;
            // The signer's firstBytes must equal the submitted 104 bytes exactly before the
            // signature in secondBytes is released.
            if (!MessageDigest.isEqual(Arrays.copyOf(expected, expected.length), message)) {
                throw new IllegalStateException("device proof signing failed"); }
            if (signed == null) throw new IllegalStateException("device proof signing did not succeed");
            byte[] derSignature = signed.secondBytes;
            return Base64.encodeToString(Arrays.copyOf(derSignature, derSignature.length), Base64.NO_WRAP);
        } finally { if (message != null) Arrays.fill(message, (byte) 0); if (deviceId != null) Arrays.fill(deviceId, (byte) 0);
            if (publicKey != null) Arrays.fill(publicKey, (byte) 0); }
    }
    /**
     * Makes the marker durable first, then deletes both stores, then removes the marker. If either
     * deletion fails, the marker stays, so marker-checked operations stay blocked until a later
     * delete completes.
     */
    public final void deleteCredentials() {
        synchronized (deletionMarker) {
            if (!deletionMarker.isDeletionPending()) {
                File marker = (File) deletionMarker.holder;
                try {
                    // createNewFile fails if the file is already there, but that case is excluded
                    // by the pending check above, under the same lock.
                    if (!marker.createNewFile()) throw new java.io.IOException(
                        "Deletion marker creation failed");
                    // Read and write access is first dropped for everyone and then granted to the
                    // owner only.
                    if (!marker.setReadable(false, false) || !marker.setWritable(false, false)
                        || !marker.setReadable(true, true) || !marker.setWritable(true, true)) {
                        throw new java.io.IOException("Deletion marker permissions failed"); }
                    try (FileOutputStream output = new FileOutputStream(marker)) {
                        // One byte is written, and sync() flushes it to storage before any
                        // credential is removed.
                        output.write(1); output.getFD().sync(); }
                } catch (java.io.IOException failure) {
                    throw new IllegalStateException("Deletion marker persistence failed", failure); }
                // Reading the marker back confirms that the attestor now sees deletion as pending.
                if (!deletionMarker.isDeletionPending()) {
                    throw new IllegalStateException("Deletion marker readback failed"); } }
        }
        // Both stores are tried even if the first fails. The first failure is thrown, with any
        // later one attached as suppressed.
        RuntimeException deleteFailure = null; try { tokenStore.delete(); }
        catch (RuntimeException failure) { deleteFailure = failure; }
        try { accountTokenStore.deleteAll(); } catch (RuntimeException failure) {
            if (deleteFailure == null) deleteFailure = failure; else deleteFailure.addSuppressed(failure); }
        if (deleteFailure != null) throw deleteFailure;
        synchronized (deletionMarker) {
            // The marker is removed and then checked again, so a failed or unconfirmed removal is
            // reported as an error.
            if (deletionMarker.isDeletionPending() && !((File) deletionMarker.holder).delete()) {
                throw new IllegalStateException("Deletion marker cleanup failed"); }
            if (deletionMarker.isDeletionPending()) throw new IllegalStateException(
                "Deletion marker cleanup unconfirmed"); }
    }
    public static byte[] randomBytes() {
        // Each call draws 32 bytes from a new SecureRandom.
        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); int bits = 0;
        // OR-ing every byte gives zero only when all 32 bytes are zero, and such an output is
        // rejected as a generator failure.
        for (byte value : bytes) bits |= value; if (bits == 0) throw new IllegalStateException("secure random failed");
        return bytes;
    }
}
