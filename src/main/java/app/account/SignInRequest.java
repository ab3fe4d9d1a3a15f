package app.account;

import app.oauth.OAuthResultCallback;

/**
 * One Google sign-in attempt: the page's state, the identity token the credential step returned,
 * and the bridge call that receives the reply.
 */
public final class SignInRequest {
    public final String requestId;
    public final String requestData;
    public final OAuthResultCallback bridgeCall;

    public SignInRequest(String requestId, String requestData, OAuthResultCallback bridgeCall) {
        this.requestId = requestId;
        this.requestData = requestData;
        this.bridgeCall = bridgeCall;
    }
}
