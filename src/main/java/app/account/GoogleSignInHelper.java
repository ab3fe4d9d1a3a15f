package app.account;

import android.accounts.Account;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.fragment.app.p0_2;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.api.Scope;
import com.talranex.android.MainActivity;

import app.oauth.OAuthResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs Google sign-in and credential requests; every entry point requires the main thread. Each
 * attempt captures the current lock object, and callbacks compare against it before acting.
 */
public final class GoogleSignInHelper {
    /**
     * Shared by all instances and only ever incremented. SignInCallback rejects values above
     * 32767, so codes run from 0x6000 (24576) to 32767: 8192 launches per process.
     */
    public static final AtomicInteger requestCodes = new AtomicInteger(0x6000);
    public final MainActivity activity;
    // identifies the current sign-in attempt; callbacks holding another token are ignored
    public Object lock = new Object();
    /**
     * -1 means no launched intent is waiting. It is set together with pendingCallback just before
     * launching and reset if the launch throws.
     */
    public int pendingRequestCode = -1;
    public CancellationSignal cancellationSignal;
    public c1.i_2 pendingCallback;

    public GoogleSignInHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Throws instead of re-posting, so callers must already be on the main looper.
     */
    public static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("oauth_main_thread_required");
        }
    }

    /**
     * False for a finishing or destroyed activity, so no flow starts on a dying window. Otherwise
     * true only when the availability check returns 0.
     */
    public boolean isReadyForSignIn() {
        requireMainThread();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        int playServices = e1.d_2.c.b(activity, e1.e_2.a);
        return playServices == 0;
    }

    public void signInWithAccount(
        String accountName,
        String serverClientId,
        boolean filterByAuthorizedAccounts,
        c1.i_2 callback
    ) {
        requireMainThread();
        // Captured before any asynchronous work. A callback whose token no longer equals lock is
        // dropped by SignInCallback.
        Object requestToken = lock;
        // The account is the one the credential step named, with account type "com.google".
        Account account = new Account(accountName, "com.google");
        List<Scope> scopes = Arrays.asList(
            new Scope(1, "openid"),
            new Scope(1, "email")
        );
        h1.q_2.a("requestedScopes cannot be null or empty", scopes != null && !scopes.isEmpty());
        a1.k_2 simpleClient = new a1.k_2();
        t1.b authorizationClient = new t1.b(activity, simpleClient);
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
        List<Scope> grantedScopes = request.b;
        h1.q_2.a("requestedScopes cannot be null or empty", grantedScopes != null && !grantedScopes.isEmpty());
        Bundle optionalParameters = null;
        BaseBundle originalParameters = request.j;
        // Only keys equal to the name of one of the p0_2.b(11) candidates are copied, under that
        // same name. Unknown keys and null values are dropped. The bundle stays null when nothing
        // is copied.
        if (originalParameters != null) {
            for (String key : originalParameters.keySet()) {
                String value = originalParameters.getString(key);
                int officialKey = 0;
                for (int candidate : p0_2.b(11)) {
                    if (a1.a_2.a(candidate).equals(key)) {
                        officialKey = candidate;
                        break;
                    }
                }
                if (value != null && officialKey != 0) {
                    if (optionalParameters == null) {
                        optionalParameters = new Bundle();
                    }
                    optionalParameters.putString(a1.a_2.a(officialKey), value);
                }
            }
        }
        String hostedDomain = request.g;
        if (hostedDomain != null) {
            h1.q_2.d(hostedDomain);
        }
        Account requestedAccount = request.f != null ? request.f : null;
        String serverClientIdValue = null;
        boolean offlineAccess = false;
        boolean forceCodeForRefreshToken = false;
        // Offline access fixes the server client id first. If the server auth code branch also
        // applies, both ids must match or the assertion fails.
        if (request.e && request.c != null) {
            offlineAccess = true;
            serverClientIdValue = request.c;
        }
        boolean shouldRequestServerAuthCode = false;
        if (request.d && request.c != null) {
            String requestClientId = request.c;
            h1.q_2.a("two different server client ids provided",
                serverClientIdValue == null || serverClientIdValue.equals(requestClientId));
            serverClientIdValue = requestClientId;
            shouldRequestServerAuthCode = true;
            // The force-refresh flag is carried over only when a server auth code is requested.
            forceCodeForRefreshToken = request.i;
        }
        // Rebuilt from the normalized fields. authorizationClient.k is added here and was not part
        // of the first request.
        AuthorizationRequest officialRequest = new AuthorizationRequest(
            grantedScopes,
            serverClientIdValue,
            shouldRequestServerAuthCode,
            offlineAccess,
            requestedAccount,
            hostedDomain,
            authorizationClient.k,
            forceCodeForRefreshToken,
            optionalParameters,
            request.k,
            request.l
        );
        g1.j_2 authorizationTask = g1.j_2.b();
        authorizationTask.a = new e1.c_2[] { t1.f_2.b };
        authorizationTask.d = new app.reedsolomon.Polynomial(authorizationClient, officialRequest, 17, false);
        authorizationTask.b = false;
        authorizationTask.c = 1534;
        b2.j_2 task = authorizationClient.b(0, authorizationTask.a());
        // Two SignInCallback instances share the same requestToken. One is attached to the task on
        // the activity's executor, the other is wrapped and attached to task.d, and both are
        // registered before task.n() runs.
        task.b(n.b.n(activity), new SignInCallback(this, requestToken, callback));
        Executor callbackExecutor = n.b.n(activity);
        SignInCallback failureCallback = new SignInCallback(
            this,
            requestToken,
            callback
        );
        b2.h_2 successWrapper = new b2.h_2(callbackExecutor, (b2.c_2) failureCallback);
        b2.i_2 previousTask = (b2.i_2) task.d;
        previousTask.f(successWrapper);
        task.n();
    }

    /**
     * When sign-in is not possible, callback.a() runs synchronously and no request or cancellation
     * signal is created.
     */
    public void requestCredential(
        String serverClientId,
        b2.i_2 callback
    ) throws PackageManager.NameNotFoundException {
        requireMainThread();
        if (!isReadyForSignIn()) {
            callback.a();
            return;
        }
        Object requestToken = lock;
        // Replaces any previous signal. The provider receives the local copy taken below.
        cancellationSignal = new CancellationSignal();

        c2.a_2 googleOption = new c2.a_2(serverClientId);

        ArrayList<c2.a_2> options = new ArrayList<>();
        options.add(googleOption);
        List requestOptions = h3.b.k0(options);
        a0.k_2 credentialRequest = new a0.k_2(requestOptions);

        CancellationSignal call = cancellationSignal;

        Executor executor = n.b.n(activity);

        androidx.activity.result.c_2 resultReceiver = new androidx.activity.result.c_2(this, requestToken, callback, 2);

        k3.c_2.e(executor, "executor");
        c1.i_2 mCredentialProviderClient = new c1.i_2(1, activity);
        a0.e_2 mCredentialProvider;

        if (credentialRequest.equals("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")) {
            mCredentialProvider = mCredentialProviderClient.k();
        } else {
            for (c2.a_2 option : (List<c2.a_2>) requestOptions) {
                // options are only type-checked here
            }
            MainActivity context = (MainActivity) mCredentialProviderClient.c;
            // TV and automotive devices always use the provider from k(). On API 34 and later the
            // platform provider is preferred when the device reports it available, with k() as the
            // fallback. Earlier versions always use k().
            if (context.getPackageManager().hasSystemFeature("android.software.leanback") || context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                mCredentialProvider = mCredentialProviderClient.k();
            } else {
                if (Build.VERSION.SDK_INT >= 34) {
                    a0.h_2 platformProvider = new a0.h_2(context);
                    mCredentialProvider = platformProvider.isAvailableOnDevice() ? platformProvider : null;
                    if (mCredentialProvider == null) {
                        mCredentialProvider = mCredentialProviderClient.k();
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= 33) {
                        mCredentialProvider = mCredentialProviderClient.k();

                    } else  {
                        mCredentialProvider = null;
                    }
                }
            }
        }
        // A missing provider is reported through resultReceiver rather than thrown, so the caller
        // sees one failure path.
        if (mCredentialProvider == null) {
            resultReceiver.i(new b0.d_2("getCredentialAsync no provider dependencies found - please ensure the desired " +
                    "provider dependencies are added",3));
        } else {
            mCredentialProvider.onGetCredential(activity, credentialRequest, call, executor, resultReceiver);
        }

    }

    /**
     * A non-null result.g means a resolution step is still needed, so the callback's failure path
     * runs instead of delivery.
     */
    public static void completeSignIn(a1.b result, c1.i_2 callback) {
        if (result.g != null) {
            callback.e();
            return;
        }
        String idToken = result.b;
        b2.i_2 pending = (b2.i_2) callback.c;
        b2.j_2 requests = (b2.j_2) pending.c;
        SignInRequest signInRequest = (SignInRequest) pending.b;
        // An unknown or already-finished request is ignored silently.
        if (!requests.d(signInRequest)) {
            return;
        }
        // When the token fails the check against 4096, the request goes to h() and nothing is
        // delivered.
        if (!b2.j_2.a(4096, idToken)) {
            requests.h(signInRequest);
            return;
        }
        androidx.activity.result.c_2 reply = new androidx.activity.result.c_2(signInRequest.requestId, signInRequest.requestData, idToken);
        // The reply is built before l() removes the request, then delivered through the request's
        // bridge call.
        requests.l(signInRequest);
        OAuthResultCallback bridgeCall = signInRequest.bridgeCall;
        bridgeCall.account.deliverGoogleResult(bridgeCall.requestId, bridgeCall.requestCode, reply);
    }
}
