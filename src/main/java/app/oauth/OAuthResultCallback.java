/*
 * Only type is fixed; account, requestId and requestCode are set later and are what WebBridge.fail
 * reads to answer.
 */
package app.oauth;

import app.account.NativeAccountBridge;

/**
 * Where a Google sign-in result goes: the bridge, the document nonce and the page's request id.
 */
public final class OAuthResultCallback {
    public final int type;
    public NativeAccountBridge account;
    public String requestId;
    public int requestCode;

    public OAuthResultCallback(int type) {
        this.type = type;
    }
}
