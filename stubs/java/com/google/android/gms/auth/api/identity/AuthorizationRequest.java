/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the authorization request's fields, in the order the app builds it. */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/**
 * A plain holder with a public constructor and no checks, whereas Play services builds this
 * through AuthorizationRequest.builder() and makes it parcelable.
 */
public final class AuthorizationRequest {
    public final List<Scope> scopes;
    public final String serverClientId;
    public final boolean serverAuthCode;
    public final boolean offlineAccess;
    public final Account account;
    public final String hostedDomain;
    public final String sessionId;
    public final boolean forceRefreshToken;
    public final Bundle parameters;
    public final boolean prompt;
    public final int filter;

    public AuthorizationRequest(List<Scope> scopes, String serverClientId, boolean serverAuthCode,
                                boolean offlineAccess, Account account, String hostedDomain, String sessionId,
                                boolean forceRefreshToken, Bundle parameters, boolean prompt, int filter) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.serverAuthCode = serverAuthCode;
        this.offlineAccess = offlineAccess;
        this.account = account;
        this.hostedDomain = hostedDomain;
        this.sessionId = sessionId;
        this.forceRefreshToken = forceRefreshToken;
        this.parameters = parameters;
        this.prompt = prompt;
        this.filter = filter;
    }
}
