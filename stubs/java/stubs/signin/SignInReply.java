/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): with three values it is the {state, identityToken, authorizationCode} reply; with a type (2) it is
 * the credential result receiver that hands a result or failure to the attempt in third (a SignInAttempt),
 * unless the attempt's token in first (GoogleSignInHelper) no longer matches second. */
package stubs.signin;

import app.account.GoogleSignInHelper;

public final class SignInReply {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int type;

    public SignInReply(Object state, Object identityToken, Object authorizationCode) {
        this(state, identityToken, authorizationCode, 0);
    }

    public SignInReply(Object helper, Object token, Object attempt, int type) {
        this.first = helper;
        this.second = token;
        this.third = attempt;
        this.type = type;
    }

    private boolean current() {
        return ((GoogleSignInHelper) first).lock == second;
    }

    public void onResult(Object credential) {
        if (current()) {
            ((SignInAttempt) third).succeed(credential);
        }
    }

    public void onError(CredentialException failure) {
        if (current()) {
            ((SignInAttempt) third).fail();
        }
    }
}
