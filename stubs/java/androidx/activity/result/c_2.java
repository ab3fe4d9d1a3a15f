/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): with three values it is the {state, identityToken, authorizationCode} reply; with a type (2) it is
 * the credential result receiver that hands a result or failure to the attempt in d_3 (a b2.i_2),
 * unless the attempt's token b_2 (GoogleSignInHelper) no longer matches c. */
package androidx.activity.result;

import app.account.GoogleSignInHelper;

public final class c_2 {
    public final Object b_2;
    public final Object c;
    public final Object d_3;
    public final int a;

    public c_2(Object state, Object identityToken, Object authorizationCode) {
        this(state, identityToken, authorizationCode, 0);
    }

    public c_2(Object helper, Object token, Object attempt, int type) {
        this.b_2 = helper;
        this.c = token;
        this.d_3 = attempt;
        this.a = type;
    }

    private boolean current() {
        return ((GoogleSignInHelper) b_2).lock == c;
    }

    public void onResult(Object credential) {
        if (current()) {
            ((b2.i_2) d_3).e(credential);
        }
    }

    public void i(b0.d_2 failure) {
        if (current()) {
            ((b2.i_2) d_3).a();
        }
    }
}
