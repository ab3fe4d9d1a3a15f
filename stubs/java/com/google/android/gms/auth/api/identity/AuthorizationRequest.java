/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the authorization request's fields, in the order the app builds it. */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    public final List<Scope> b;
    public final String c;
    public final boolean d;
    public final boolean e;
    public final Account f;
    public final String g;
    public final String h;
    public final boolean i;
    public final Bundle j;
    public final boolean k;
    public final int l;

    public AuthorizationRequest(List<Scope> scopes, String serverClientId, boolean serverAuthCode,
                                boolean offlineAccess, Account account, String hostedDomain, String sessionId,
                                boolean forceRefreshToken, Bundle parameters, boolean prompt, int filter) {
        this.b = scopes;
        this.c = serverClientId;
        this.d = serverAuthCode;
        this.e = offlineAccess;
        this.f = account;
        this.g = hostedDomain;
        this.h = sessionId;
        this.i = forceRefreshToken;
        this.j = parameters;
        this.k = prompt;
        this.l = filter;
    }
}
