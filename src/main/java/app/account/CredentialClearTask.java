/*
 * Clears the WebBridge's pending request only while this task's nonce is still valid and the
 * pending request's id equals clearRequestId, so a stale or mismatched clear leaves a newer
 * request in place.
 */
package app.account;

import app.bridge.WebBridge;

public final class CredentialClearTask implements Runnable {

    public final NativeAccountBridge account;
    public final String requestId;
    public final String clearRequestId;

    public CredentialClearTask(NativeAccountBridge account, String requestId, String clearRequestId) {
        this.account = account;
        this.requestId = requestId;
        this.clearRequestId = clearRequestId;
    }

    @Override
    public final void run() {
        if (!account.isValidNonce(requestId)) {
            return;
        }
        WebBridge webBridge = account.webBridge;
        PendingRequest pending = webBridge.pending;
        if (pending != null && pending.requestId.equals(clearRequestId)) {
            webBridge.clearPending(webBridge.pending);
        }
    }
}
