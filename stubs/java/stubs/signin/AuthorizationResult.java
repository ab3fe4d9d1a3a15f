/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): an authorization result: the code, or in resolution the consent screen still to be shown. */
package stubs.signin;

import android.app.PendingIntent;

public final class AuthorizationResult {
    public final String code;
    public final PendingIntent resolution;

    public AuthorizationResult(String code, PendingIntent consent) {
        this.code = code;
        this.resolution = consent;
    }
}
