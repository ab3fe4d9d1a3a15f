package app.account;

import android.app.PendingIntent;

/**
 * Both the failure path a() and the success path c() do nothing once helper.lock is no longer the
 * token captured when the attempt started.
 */
public final class SignInCallback implements b2.d_2, b2.c_2 {
    public final GoogleSignInHelper helper;
    public final Object token;
    public final c1.i_2 callback;

    public SignInCallback(
        GoogleSignInHelper helper,
        Object token,
        c1.i_2 callback
    ) {
        this.helper = helper;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void a(Exception exception) {
        if (helper.lock != token) { return; }
        callback.e();
    }

    @Override
    public void c(Object o) {
        a1.b result = (a1.b) o;
        if (helper.lock != token) {
            return;
        }
        if (result.g != null) {
            // The counter advances even when the code is rejected, so once past 32767 every later
            // resolution fails through callback.e().
            int requestCode = GoogleSignInHelper.requestCodes.getAndIncrement();
            // request codes must fit in 16 bits
            if (requestCode > 32767) {
                callback.e();
                return;
            }
            PendingIntent intent = result.g;
            if (intent == null) {
                callback.e();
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
                callback.e();
            }
            return;
        }
        GoogleSignInHelper.completeSignIn(result, callback);
    }
}
