/*
 * Records one in-flight request: its id, its creation time and the callback that completes it. The
 * status message and timeout task are mutable and are set after construction.
 */
package app.account;

import app.oauth.OAuthResultCallback;
import app.ui.DeferredTask;

public final class PendingRequest {
    public final OAuthResultCallback callback;
    public final long createdAt;
    public final String requestId;
    public String statusMessage;
    public DeferredTask timeoutTask;

    public PendingRequest(String requestId, long createdAt, OAuthResultCallback callback) {
        this.requestId = requestId;
        this.createdAt = createdAt;
        this.callback = callback;
    }
}
