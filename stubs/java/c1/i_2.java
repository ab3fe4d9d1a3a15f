/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): type 0 is a sign-in callback whose e() fails the attempt held in c (a b2.i_2); type 1 makes the
 * Play services credential provider for the activity in c. That provider answers with a Google ID
 * token credential for the first Google account on the device, made from the requested client id. */
package c1;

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

public final class i_2 {
    public final int a;
    public final Object c;

    public i_2(int type, Object target) {
        this.a = type;
        this.c = target;
    }

    /** The attempt failed. */
    public void e() {
        ((b2.i_2) c).a();
    }

    public a0.e_2 k() {
        return new a0.e_2() {
            @Override
            public boolean isAvailableOnDevice() {
                return true;
            }

            @Override
            public void onGetCredential(Context context, a0.k_2 request, CancellationSignal cancellation,
                                        Executor executor, androidx.activity.result.c_2 receiver) {
                executor.execute(() -> {
                    if (cancellation != null && cancellation.isCanceled()) {
                        return;
                    }
                    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                    if (accounts.length == 0) {
                        receiver.i(new b0.d_2("no Google account on this device", 2));
                        return;
                    }
                    try {
                        String clientId = ((c2.a_2) request.a.get(0)).a;
                        Bundle credential = new Bundle();
                        credential.putString(c2.a_2.KEY_ID, accounts[0].name);
                        credential.putString(c2.a_2.KEY_ID_TOKEN, idToken(clientId, accounts[0].name));
                        receiver.onResult(credential);
                    } catch (JSONException e) {
                        receiver.i(new b0.d_2(e.getMessage(), 1));
                    }
                });
            }
        };
    }

    /** An unsigned token naming the client and the account; no Google server signs it here. */
    static String idToken(String clientId, String account) throws JSONException {
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("email", account).put("iat", System.currentTimeMillis() / 1000);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }
}
