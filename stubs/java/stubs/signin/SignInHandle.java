/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): type 0 is a sign-in callback whose fail() fails the attempt held in target (a SignInAttempt); type 1 makes the
 * Play services credential provider for the activity in target. That provider answers with a Google ID
 * token credential for the first Google account on the device, made from the requested client id. */
package stubs.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInHandle {
    public final int type;
    public final Object target;

    public SignInHandle(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /** The attempt failed. */
    public void fail() {
        ((SignInAttempt) target).fail();
    }

    public CredentialProvider playServicesProvider() {
        return new CredentialProvider() {
            @Override
            public boolean isAvailableOnDevice() {
                return true;
            }

            @Override
            public void onGetCredential(Context context, CredentialRequest request, CancellationSignal cancellation,
                                        Executor executor, SignInReply receiver) {
                executor.execute(() -> {
                    if (cancellation != null && cancellation.isCanceled()) {
                        return;
                    }
                    // The first Google account is taken at once, with no account picker as the
                    // real Credential Manager shows.
                    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                    if (accounts.length == 0) {
                        receiver.onError(new CredentialException("no Google account on this device", 2));
                        return;
                    }
                    try {
                        String clientId = ((GoogleIdOption) request.options.get(0)).serverClientId;
                        Bundle credential = new Bundle();
                        credential.putString(GoogleIdOption.KEY_ID, accounts[0].name);
                        credential.putString(GoogleIdOption.KEY_ID_TOKEN, idToken(clientId, accounts[0].name));
                        receiver.onResult(credential);
                    } catch (JSONException e) {
                        receiver.onError(new CredentialException(e.getMessage(), 1));
                    }
                });
            }
        };
    }

    /** An unsigned token naming the client and the account; no Google server signs it here. */
    static String idToken(String clientId, String account) throws JSONException {
        // Unlike a Google-issued ID token, the claims carry no sub, exp or email_verified, so
        // readers of those find them missing.
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("email", account).put("iat", System.currentTimeMillis() / 1000);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }
}
