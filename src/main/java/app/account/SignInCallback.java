package app.account;

import android.app.PendingIntent;

import stubs.signin.AuthorizationResult;
import stubs.signin.FailureListener;
import stubs.signin.SignInHandle;
import stubs.signin.SuccessListener;

/**
 * Both the failure path onFailure() and the success path onSuccess() do nothing once helper.lock
 * is no longer the token captured when the attempt started.
 */
public final class SignInCallback implements FailureListener, SuccessListener {
    public final GoogleSignInHelper helper;
    public final Object token;
    public final SignInHandle callback;

    public SignInCallback(
        GoogleSignInHelper helper,
        Object token,
        SignInHandle callback
    ) {
        this.helper = helper;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception exception) {
        if (helper.lock != token) { return; }
        callback.fail();
    }

    @Override
    public void onSuccess(Object o) {
        AuthorizationResult result = (AuthorizationResult) o;
        if (helper.lock != token) {
            return;
        }
        if (result.resolution != null) {
            // The counter advances even when the code is rejected, so once past 32767 every later
            // resolution fails through callback.fail().
            int requestCode = GoogleSignInHelper.requestCodes.getAndIncrement();
            // request codes must fit in 16 bits
            if (requestCode > 32767) {
                callback.fail();
                return;
            }
            PendingIntent intent = result.resolution;
            if (intent == null) {
                callback.fail();
                return;
            }
            // Stored before launching so the activity result can be matched. Both fields are
            // cleared again if the launch throws.
            helper.pendingRequestCode = requestCode;
            helper.pendingCallback = callback;
            try {
                helper.activity.startIntentSenderForResult(
                    intent.getIntentSender(),
                    requestCode,
                    null,
                    0,
                    0,
                    0
                );
            } catch (Exception exception) {
                helper.pendingRequestCode = -1;
                helper.pendingCallback = null;
                callback.fail();
            }
            return;
        }
        GoogleSignInHelper.completeSignIn(result, callback);
    }
}
