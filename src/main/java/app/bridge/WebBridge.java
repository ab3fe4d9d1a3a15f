/*
 * Keeps one sign-in slot in pending: begin fills it, posts a lifetime timer and starts the
 * credential step, Step moves a valid credential on to the authorization step, and clearPending
 * empties the slot. Every listener first checks that its request still holds the slot, so results
 * of a cleared or replaced request are dropped. All fields are plain, unsynchronized state.
 */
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

import stubs.signin.ExecutorSuccessListener;
import stubs.signin.FailureListener;
import stubs.signin.GoogleIdOption;
import stubs.signin.SignInAttempt;
import stubs.signin.SignInHandle;
import stubs.signin.SignInTask;
import stubs.signin.SuccessListener;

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
    public final SignInTask requests = new SignInTask(null);
    /** Set on teardown; no request starts after. */
    public boolean closed;
    /**
     * Compared by identity in every listener and in clearPending; null means no request is
     * running.
     */
    public PendingRequest pending;
    /**
     * The authorization request of the pending one, set only after a valid credential and cleared
     * with the slot.
     */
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
        PendingRequest current = pending;
        // A request that the authorization step already finished no longer holds the slot.
        if (current != null && signIn != null && !requests.isWaiting(signIn)) {
            clearPending(current);
        }
        // A refused request is answered at once; a request already in the slot keeps running
        // untouched.
        if (closed || pending != null || !attached.getAsBoolean()) {
            fail(callback);
            return;
        }
        PendingRequest request = new PendingRequest(state, clock.getAsLong(), callback);
        request.timeoutTask = new DeferredTask(this, request, 0);
        // The slot is taken before the credential call, so a failure raised inside
        // requestCredential still matches pending == request in Step.
        pending = request;
        // Multiplying as long avoids int overflow: 3,000,000 seconds is 3,000,000,000 ms, past the
        // int maximum.
        executor.handler.postDelayed(request.timeoutTask, lifetimeSeconds * 1000L);
        Step step = new Step(this, request, clientId, refreshConsent);
        SignInAttempt credential = new SignInAttempt();
        credential.addSuccessListener(new ExecutorSuccessListener(executor, step));
        // Results arrive through executor, so Step runs on its handler's thread; the same Step
        // later takes failures of the authorization step too.
        credential.addFailureListener(executor, step);
        try {
            helper.requestCredential(clientId, credential);
        } catch (Exception e) {
            // A throwing helper is treated like a reported failure: the slot is freed and the page
            // gets ok:false.
            step.onFailure(e);
        }
    }

    /**
     * Drops the request without answering the page: its timer stops, and results of its attempt
     * are ignored from now on.
     */
    public void clearPending(PendingRequest request) {
        // A late timeout or failure of an older request cannot clear a newer one.
        if (pending != request) {
            return;
        }
        pending = null;
        executor.handler.removeCallbacks(request.timeoutTask);
        // Resets the helper's per-attempt state: a new lock object, the cancellation signal
        // cancelled, no callback and request code -1.
        helper.lock = new Object();
        if (helper.cancellationSignal != null) {
            helper.cancellationSignal.cancel();
        }
        helper.pendingCallback = null;
        helper.pendingRequestCode = -1;
        if (signIn != null) {
            requests.markAnswered(signIn);
            signIn = null;
        }
    }

    /** Answers the page's request with ok:false. */
    public static void fail(OAuthResultCallback callback) {
        // Does no cleanup; callers holding the slot run clearPending first.
        callback.account.deliverGoogleResult(callback.requestId, callback.requestCode, null);
    }

    /** Listens to one request's credential result and to any failure of its two steps. */
    static final class Step implements SuccessListener, FailureListener {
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
        public void onSuccess(Object credential) {
            if (bridge.pending != request) {
                return;
            }
            Bundle data = (Bundle) credential;
            String account = data.getString(GoogleIdOption.KEY_ID);
            String identityToken = data.getString(GoogleIdOption.KEY_ID_TOKEN);
            // A missing account or a token SignInTask rejects takes the failure path before any
            // authorization step starts.
            if (account == null || !SignInTask.isValidToken(4096, identityToken)) {
                onFailure(new IllegalStateException("identity token is invalid"));
                return;
            }
            SignInRequest signIn = new SignInRequest(request.requestId, identityToken, request.callback);
            SignInAttempt handle = new SignInAttempt();
            handle.request = signIn;
            handle.registry = bridge.requests;
            handle.addFailureListener(bridge.executor, this);
            // Registration and signIn come before the call, so a failure thrown by it clears both
            // through clearPending.
            bridge.requests.register(signIn);
            bridge.signIn = signIn;
            try {
                // Without a refresh consent request, only an account that already consented is used.
                bridge.helper.signInWithAccount(account, clientId, !refreshConsent, new SignInHandle(0, handle));
            } catch (RuntimeException e) {
                onFailure(e);
            }
        }

        @Override
        public void onFailure(Exception failure) {
            if (bridge.pending != request) {
                return;
            }
            // Clearing first means the slot is already free when the page is answered, so a new
            // begin is not refused as busy.
            bridge.clearPending(request);
            fail(request.callback);
        }
    }
}
