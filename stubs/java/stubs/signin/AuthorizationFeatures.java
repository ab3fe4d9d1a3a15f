/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the authorization feature the request needs. */
package stubs.signin;

import com.google.android.gms.common.Feature;

public final class AuthorizationFeatures {
    public static final Feature AUTHORIZE = new Feature("auth_api_credentials_authorize", 1);

    private AuthorizationFeatures() {
    }
}
