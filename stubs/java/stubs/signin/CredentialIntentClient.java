/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): reads the consent screen's result: the account, client id and scopes that consented, which are
 * remembered, and a fresh code for them. */
package stubs.signin;

import android.app.Activity;
import android.content.Intent;

public final class CredentialIntentClient {
    public final Activity activity;
    public final CredentialRequestOptions options;

    public CredentialIntentClient(Activity activity, CredentialRequestOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public AuthorizationResult parseCredential(Intent data) {
        String account = data.getStringExtra("account");
        String clientId = data.getStringExtra("client_id");
        String scopes = data.getStringExtra("scopes");
        if (account == null || clientId == null || scopes == null) {
            throw new IllegalArgumentException("consent result is incomplete");
        }
        AuthorizationClient.granted.add(account + " " + clientId + " " + scopes);
        return new AuthorizationResult(AuthorizationClient.code(account, clientId, scopes), null);
    }
}
