/*
 * An immutable value made once the credential step returns a valid token; WebBridge keeps it in
 * signIn and registers it with its request registry.
 */
package app.account;

import app.oauth.OAuthResultCallback;

/**
 * One Google sign-in attempt: the page's state, the identity token the credential step returned,
 * and the bridge call that receives the reply.
 */
public final class SignInRequest {
    public final String state;
    public final String identityToken;
    public final OAuthResultCallback bridgeCall;

    public SignInRequest(String state, String identityToken, OAuthResultCallback bridgeCall) {
        this.state = state;
        this.identityToken = identityToken;
        this.bridgeCall = bridgeCall;
    }
}
