package app.bridge;

import android.os.Bundle;

import app.account.GoogleSignInHelper;
import app.account.PendingRequest;
import app.account.SignInRequest;
import app.concurrent.HandlerExecutor;
import app.oauth.OAuthResultCallback;
import app.ui.DeferredTask;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runs one Google sign-in for the page at a time: the credential step gives the identity token,
 * the authorization step the code, and completeSignIn delivers both. Any failure, or the end of
 * the request's lifetime, answers the page with ok:false.
 */
public final class WebBridge {
    public final GoogleSignInHelper helper;
    public final HandlerExecutor executor;
    public final LongSupplier clock;
    public final BooleanSupplier attached;
    /** The requests handed to the authorization step; completeSignIn removes them. */
    public final b2.j_2 requests = new b2.j_2(null);
    /** Set on teardown; no request starts after. */
    public boolean closed;
    public Object pending;
    public SignInRequest signIn;

    public WebBridge(GoogleSignInHelper helper, HandlerExecutor executor, LongSupplier clock, BooleanSupplier attached) {
        this.helper = helper;
        this.executor = executor;
        this.clock = clock;
        this.attached = attached;
    }

    public void begin(String clientId, String state, String nonce, String scope, int lifetimeSeconds,
                      boolean refreshConsent, OAuthResultCallback callback) {
        GoogleSignInHelper.requireMainThread();
        PendingRequest current = (PendingRequest) pending;
        // A request that the authorization step already finished no longer holds the slot.
        if (current != null && signIn != null && !requests.d(signIn)) {
            clearPending(current);
        }
        if (closed || pending != null || !attached.getAsBoolean()) {
            fail(callback);
            return;
        }
        PendingRequest request = new PendingRequest(state, clock.getAsLong(), callback);
        request.timeoutTask = new DeferredTask(this, request, 0);
        pending = request;
        executor.handler.postDelayed(request.timeoutTask, lifetimeSeconds * 1000L);
        Step step = new Step(this, request, clientId, refreshConsent);
        b2.i_2 credential = new b2.i_2();
        credential.f(new b2.h_2(executor, step));
        credential.g(executor, step);
        try {
            helper.requestCredential(clientId, credential);
        } catch (Exception e) {
            step.a(e);
        }
    }

    /**
     * Drops the request without answering the page: its timer stops, and results of its attempt
     * are ignored from now on.
     */
    public void clearPending(PendingRequest request) {
        if (pending != request) {
            return;
        }
        pending = null;
        executor.handler.removeCallbacks(request.timeoutTask);
        helper.lock = new Object();
        if (helper.cancellationSignal != null) {
            helper.cancellationSignal.cancel();
        }
        helper.pendingCallback = null;
        helper.pendingRequestCode = -1;
        if (signIn != null) {
            requests.l(signIn);
            signIn = null;
        }
    }

    /** Answers the page's request with ok:false. */
    public static void fail(OAuthResultCallback callback) {
        callback.account.deliverGoogleResult(callback.requestId, callback.requestCode, null);
    }

    /** Listens to one request's credential result and to any failure of its two steps. */
    static final class Step implements b2.c_2, b2.d_2 {
        final WebBridge bridge;
        final PendingRequest request;
        final String clientId;
        final boolean refreshConsent;

        Step(WebBridge bridge, PendingRequest request, String clientId, boolean refreshConsent) {
            this.bridge = bridge;
            this.request = request;
            this.clientId = clientId;
            this.refreshConsent = refreshConsent;
        }

        @Override
        public void c(Object credential) {
            if (bridge.pending != request) {
                return;
            }
            Bundle data = (Bundle) credential;
            String account = data.getString(c2.a_2.KEY_ID);
            String identityToken = data.getString(c2.a_2.KEY_ID_TOKEN);
            if (account == null || !b2.j_2.a(4096, identityToken)) {
                a(new IllegalStateException("identity token is invalid"));
                return;
            }
            SignInRequest signIn = new SignInRequest(request.requestId, identityToken, request.callback);
            b2.i_2 handle = new b2.i_2();
            handle.b = signIn;
            handle.c = bridge.requests;
            handle.g(bridge.executor, this);
            bridge.requests.k(signIn);
            bridge.signIn = signIn;
            try {
                // Without a refresh consent request, only an account that already consented is used.
                bridge.helper.signInWithAccount(account, clientId, !refreshConsent, new c1.i_2(0, handle));
            } catch (RuntimeException e) {
                a(e);
            }
        }

        @Override
        public void a(Exception failure) {
            if (bridge.pending != request) {
                return;
            }
            bridge.clearPending(request);
            fail(request.callback);
        }
    }
}
