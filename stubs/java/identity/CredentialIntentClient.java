/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): reads the consent screen's result: the account, client id and scopes that consented, which are
 * remembered, and a fresh code for them. */
package identity;

import android.app.Activity;
import android.content.Intent;

import options.CredentialRequestOptions;

public final class CredentialIntentClient {
    public final Activity a;
    public final CredentialRequestOptions b;

    public CredentialIntentClient(Activity activity, CredentialRequestOptions options) {
        this.a = activity;
        this.b = options;
    }

    public a1.b parseCredential(Intent data) {
        String account = data.getStringExtra("account");
        String clientId = data.getStringExtra("client_id");
        String scopes = data.getStringExtra("scopes");
        if (account == null || clientId == null || scopes == null) {
            throw new IllegalArgumentException("consent result is incomplete");
        }
        t1.b.granted.add(account + " " + clientId + " " + scopes);
        return new a1.b(t1.b.code(account, clientId, scopes), null);
    }
}
