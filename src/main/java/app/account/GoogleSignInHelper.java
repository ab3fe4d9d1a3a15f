/*
 * Runs Google sign-in on the main thread. requestCredential picks a credential provider and asks
 * it for a Google ID credential for the server client id. signInWithAccount builds an
 * authorization request for the openid and email scopes for a named account and runs it as a task.
 * Each attempt captures the current lock object as a token and hands it to its callbacks. An
 * authorization result either carries a resolution, which SignInCallback launches using a code
 * from requestCodes and records in pendingRequestCode and pendingCallback, or goes to
 * completeSignIn for validation and delivery.
 */
package app.account;

import android.accounts.Account;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.talranex.android.MainActivity;

import app.oauth.OAuthResultCallback;
import app.reedsolomon.Polynomial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import stubs.signin.ApiCall;
import stubs.signin.AuthorizationClient;
import stubs.signin.AuthorizationClientOptions;
import stubs.signin.AuthorizationFeatures;
import stubs.signin.AuthorizationParameter;
import stubs.signin.AuthorizationParameterOrdinals;
import stubs.signin.AuthorizationResult;
import stubs.signin.CredentialException;
import stubs.signin.CredentialProvider;
import stubs.signin.CredentialRequest;
import stubs.signin.ExecutorSuccessListener;
import stubs.signin.GoogleIdOption;
import stubs.signin.PlatformCredentialProvider;
import stubs.signin.PlayServicesAvailability;
import stubs.signin.PlayServicesVersion;
import stubs.signin.Preconditions;
import stubs.signin.SignInAttempt;
import stubs.signin.SignInHandle;
import stubs.signin.SignInReply;
import stubs.signin.SignInTask;
import stubs.signin.SuccessListener;

public final class GoogleSignInHelper {
    /**
     * Static, so every helper draws from one counter: it starts at 24576 and SignInCallback
     * rejects codes above 32767, leaving 8192 usable resolution launches per process.
     */
    public static final AtomicInteger requestCodes = new AtomicInteger(0x6000);
    public final MainActivity activity;
    // identifies the current sign-in attempt; callbacks holding another token are ignored
    public Object lock = new Object();
    /**
     * -1 means no resolution is outstanding; SignInCallback sets it together with pendingCallback
     * and resets both when the launch throws.
     */
    public int pendingRequestCode = -1;
    /**
     * Replaced on each requestCredential call; the previous attempt's signal is no longer
     * reachable through this field.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Holds the callback whose resolution was launched, so the result for pendingRequestCode can
     * be matched to it.
     */
    public SignInHandle pendingCallback;

    public GoogleSignInHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Throws instead of returning, so a call from a background thread fails at once; every
     * instance entry point calls it first.
     */
    public static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("oauth_main_thread_required");
        }
    }

    /**
     * A finishing or destroyed activity returns false before Play services are queried; otherwise
     * only a check result of 0 counts as ready.
     */
    public boolean isReadyForSignIn() {
        requireMainThread();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        int playServices = PlayServicesAvailability.INSTANCE.check(activity, PlayServicesVersion.MINIMUM);
        return playServices == 0;
    }

    public void signInWithAccount(
        String accountName,
        String serverClientId,
        boolean filterByAuthorizedAccounts,
        SignInHandle callback
    ) {
        requireMainThread();
        // The token is taken before any asynchronous work, so if lock is replaced later, results
        // from this attempt are ignored by SignInCallback.
        Object requestToken = lock;
        // The account is the one the credential step named, with account type "com.google".
        Account account = new Account(accountName, "com.google");
        // The scope list is fixed and non-empty, so this first check cannot fail; the check on
        // request.scopes below guards the value actually sent.
        List<Scope> scopes = Arrays.asList(
            new Scope(1, "openid"),
            new Scope(1, "email")
        );
        Preconditions.checkArgument("requestedScopes cannot be null or empty", scopes != null && !scopes.isEmpty());
        AuthorizationClientOptions simpleClient = new AuthorizationClientOptions();
        AuthorizationClient authorizationClient = new AuthorizationClient(activity, simpleClient);
        // filterByAuthorizedAccounts is passed as 1 or 0 in the last position; the request is then
        // normalized field by field and rebuilt before being sent.
        AuthorizationRequest request = new AuthorizationRequest(
            scopes,
            serverClientId,
            true,
            false,
            account,
            null,
            null,
            false,
            null,
            true,
            filterByAuthorizedAccounts ? 1 : 0
        );
        List<Scope> grantedScopes = request.scopes;
        Preconditions.checkArgument("requestedScopes cannot be null or empty", grantedScopes != null && !grantedScopes.isEmpty());
        Bundle optionalParameters = null;
        BaseBundle originalParameters = request.parameters;
        // Only keys equal to the name of one of the AuthorizationParameterOrdinals.upTo(11)
        // candidates are copied, under that same name. Unknown keys and null values are dropped.
        // The bundle stays null when nothing is copied.
        if (originalParameters != null) {
            for (String key : originalParameters.keySet()) {
                String value = originalParameters.getString(key);
                int officialKey = 0;
                for (int candidate : AuthorizationParameterOrdinals.upTo(11)) {
                    if (AuthorizationParameter.name(candidate).equals(key)) {
                        officialKey = candidate;
                        break;
                    }
                }
                if (value != null && officialKey != 0) {
                    if (optionalParameters == null) {
                        optionalParameters = new Bundle();
                    }
                    optionalParameters.putString(AuthorizationParameter.name(officialKey), value);
                }
            }
        }
        // A null hosted domain is passed through unchanged, but a present one must not be empty.
        String hostedDomain = request.hostedDomain;
        if (hostedDomain != null) {
            Preconditions.checkNotEmpty(hostedDomain);
        }
        Account requestedAccount = request.account != null ? request.account : null;
        String serverClientIdValue = null;
        boolean offlineAccess = false;
        boolean forceCodeForRefreshToken = false;
        // Offline access is kept only together with a server client id; without an id both it and
        // the id stay unset.
        if (request.offlineAccess && request.serverClientId != null) {
            offlineAccess = true;
            serverClientIdValue = request.serverClientId;
        }
        boolean shouldRequestServerAuthCode = false;
        // When a server auth code is requested, its client id must agree with any id already taken
        // for offline access, and forceRefreshToken is carried over only on this path; for
        // example, serverAuthCode true with offlineAccess false gives shouldRequestServerAuthCode
        // true and offlineAccess false.
        if (request.serverAuthCode && request.serverClientId != null) {
            String requestClientId = request.serverClientId;
            Preconditions.checkArgument("two different server client ids provided",
                serverClientIdValue == null || serverClientIdValue.equals(requestClientId));
            serverClientIdValue = requestClientId;
            shouldRequestServerAuthCode = true;
            forceCodeForRefreshToken = request.forceRefreshToken;
        }
        // Rebuilt from the normalized fields. authorizationClient.sessionId is added here and was
        // not part of the first request.
        AuthorizationRequest officialRequest = new AuthorizationRequest(
            grantedScopes,
            serverClientIdValue,
            shouldRequestServerAuthCode,
            offlineAccess,
            requestedAccount,
            hostedDomain,
            authorizationClient.sessionId,
            forceCodeForRefreshToken,
            optionalParameters,
            request.prompt,
            request.filter
        );
        // The call is described by the AUTHORIZE feature, a Polynomial wrapping the client and the
        // rebuilt request, and methodKey 1534, all passed as they stand.
        ApiCall authorizationTask = ApiCall.builder();
        authorizationTask.features = new Feature[] { AuthorizationFeatures.AUTHORIZE };
        authorizationTask.call = new Polynomial(authorizationClient, officialRequest, 17, false);
        authorizationTask.autoResolve = false;
        authorizationTask.methodKey = 1534;
        // execute returns the task before it starts; the listeners below are attached before
        // task.run() starts it.
        SignInTask task = authorizationClient.execute(0, authorizationTask.build());
        // Two SignInCallback instances share the same requestToken. One is attached to the task on
        // the activity's executor, the other is wrapped and attached to task.attempt, and both
        // are registered before task.run() runs.
        task.addFailureListener(ContextCompat.getMainExecutor(activity), new SignInCallback(this, requestToken, callback));
        // Success is delivered through ExecutorSuccessListener on the main executor, so
        // SignInCallback's lock check and activity calls run on the main thread.
        Executor callbackExecutor = ContextCompat.getMainExecutor(activity);
        SignInCallback successCallback = new SignInCallback(
            this,
            requestToken,
            callback
        );
        ExecutorSuccessListener successWrapper = new ExecutorSuccessListener(callbackExecutor, successCallback);
        SignInAttempt attempt = task.attempt;
        attempt.addSuccessListener(successWrapper);
        task.run();
    }

    /**
     * When sign-in is not possible, callback.fail() runs synchronously and no request or
     * cancellation signal is created.
     */
    public void requestCredential(
        String serverClientId,
        SignInAttempt callback
    ) throws PackageManager.NameNotFoundException {
        requireMainThread();
        if (!isReadyForSignIn()) {
            callback.fail();
            return;
        }
        Object requestToken = lock;
        // Each attempt gets a fresh signal; the local call below keeps this attempt's signal even
        // if the field is replaced before the provider uses it.
        cancellationSignal = new CancellationSignal();

        GoogleIdOption googleOption = new GoogleIdOption(serverClientId);

        ArrayList<GoogleIdOption> options = new ArrayList<>();
        options.add(googleOption);
        List requestOptions = CollectionsKt.toList(options);
        CredentialRequest credentialRequest = new CredentialRequest(requestOptions);

        CancellationSignal call = cancellationSignal;

        Executor executor = ContextCompat.getMainExecutor(activity);

        // resultReceiver gets this attempt's token and callback, and receives either the
        // provider's answer or the no-provider error built below.
        SignInReply resultReceiver = new SignInReply(this, requestToken, callback, 2);

        Intrinsics.checkNotNullParameter(executor, "executor");
        // The handle's target is the activity, which is cast back when checking device features.
        SignInHandle mCredentialProviderClient = new SignInHandle(1, activity);
        CredentialProvider mCredentialProvider;

        if (credentialRequest.equals("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")) {
            mCredentialProvider = mCredentialProviderClient.playServicesProvider();
        } else {
            for (GoogleIdOption option : (List<GoogleIdOption>) requestOptions) {
                // options are only type-checked here
            }
            MainActivity context = (MainActivity) mCredentialProviderClient.target;
            // TV and automotive devices always use playServicesProvider(). On API 34 and later the
            // platform provider is preferred when the device reports it available, with
            // playServicesProvider() as the fallback. Earlier versions always use it.
            if (context.getPackageManager().hasSystemFeature("android.software.leanback") || context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                mCredentialProvider = mCredentialProviderClient.playServicesProvider();
            } else {
                if (Build.VERSION.SDK_INT >= 34) {
                    PlatformCredentialProvider platformProvider = new PlatformCredentialProvider(context);
                    mCredentialProvider = platformProvider.isAvailableOnDevice() ? platformProvider : null;
                    if (mCredentialProvider == null) {
                        mCredentialProvider = mCredentialProviderClient.playServicesProvider();
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= 33) {
                        mCredentialProvider = mCredentialProviderClient.playServicesProvider();

                    } else  {
                        mCredentialProvider = null;
                    }
                }
            }
        }
        // With no provider, error code 3 goes to resultReceiver synchronously on the calling
        // thread rather than through the executor.
        if (mCredentialProvider == null) {
            resultReceiver.onError(new CredentialException("getCredentialAsync no provider dependencies found - please ensure the desired " +
                    "provider dependencies are added",3));
        } else {
            // The provider receives this attempt's cancellation signal and the main executor for
            // delivering its result to resultReceiver.
            mCredentialProvider.onGetCredential(activity, credentialRequest, call, executor, resultReceiver);
        }

    }

    /**
     * A non-null result.resolution means a resolution step is still needed, so the callback's
     * failure path runs instead of delivery.
     */
    public static void completeSignIn(AuthorizationResult result, SignInHandle callback) {
        if (result.resolution != null) {
            callback.fail();
            return;
        }
        String authorizationCode = result.code;
        // callback.target must be a SignInAttempt whose registry is a SignInTask and whose request
        // is a SignInRequest; anything else throws ClassCastException.
        SignInAttempt pending = (SignInAttempt) callback.target;
        SignInTask requests = (SignInTask) pending.registry;
        SignInRequest signInRequest = (SignInRequest) pending.request;
        // A result for a request that isWaiting rejects is dropped without marking it failed or
        // answered.
        if (!requests.isWaiting(signInRequest)) {
            return;
        }
        // When the token fails the check against 4096, the request goes to markFailed() and nothing
        // is delivered.
        if (!SignInTask.isValidToken(4096, authorizationCode)) {
            requests.markFailed(signInRequest);
            return;
        }
        // The reply pairs the request's state and identity token with the authorization code.
        SignInReply reply = new SignInReply(signInRequest.state, signInRequest.identityToken, authorizationCode);
        // The reply is built before markAnswered() removes the request, then delivered through the
        // request's bridge call.
        requests.markAnswered(signInRequest);
        OAuthResultCallback bridgeCall = signInRequest.bridgeCall;
        bridgeCall.account.deliverGoogleResult(bridgeCall.requestId, bridgeCall.requestCode, reply);
    }
}
