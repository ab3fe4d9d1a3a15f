/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the authorization client. An account that consented to the client id and scopes before gets a
 * code at once; otherwise the result carries the consent screen (an AUTHORIZE intent naming the
 * request), unless the request only allows accounts that already consented (filter 1), which fails. */
package stubs.signin;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import app.reedsolomon.Polynomial;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.api.Scope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationClient {
    public static final String ACTION_AUTHORIZE = "com.google.android.gms.auth.api.identity.AUTHORIZE";
    /** Accounts, client ids and scopes that consented, as "account client scopes". */
    public static final Set<String> granted = Collections.synchronizedSet(new HashSet<>());

    public final Activity activity;
    public final String sessionId = UUID.randomUUID().toString();

    public AuthorizationClient(Activity activity, AuthorizationClientOptions options) {
        this.activity = activity;
    }

    public SignInTask execute(int method, ApiCall call) {
        AuthorizationRequest request = (AuthorizationRequest) ((Polynomial) call.call).coefficients;
        return new SignInTask(() -> authorize(request));
    }

    AuthorizationResult authorize(AuthorizationRequest request) {
        Account account = request.account;
        StringBuilder scopes = new StringBuilder();
        for (Scope scope : request.scopes) {
            scopes.append(scopes.length() == 0 ? "" : " ").append(scope.uri);
        }
        if (granted.contains(account.name + " " + request.serverClientId + " " + scopes)) {
            return new AuthorizationResult(code(account.name, request.serverClientId, scopes.toString()), null);
        }
        if (request.filter == 1) {
            throw new IllegalStateException("no account has consented to this client");
        }
        Intent consent = new Intent(ACTION_AUTHORIZE).putExtra("account", account.name)
                .putExtra("client_id", request.serverClientId).putExtra("scopes", scopes.toString());
        return new AuthorizationResult(null, PendingIntent.getActivity(activity, 0, consent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** A fresh one-time code bound to the account, client id and scopes. */
    public static String code(String account, String clientId, String scopes) {
        // The code is a salted SHA-256 hash that no server knows, so unlike a real server auth
        // code it cannot be exchanged for tokens at Google's OAuth token endpoint.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((account + " " + clientId + " " + scopes).getBytes(StandardCharsets.UTF_8));
            digest.update(salt);
            return "4/" + Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
