/*
 * Reports whether the bridge still has a WebView; AccountTask sets it to null when it replaces the
 * bridge.
 */
package app.account;

import java.util.function.BooleanSupplier;

public final class WebViewReadyCheck implements BooleanSupplier {

    public final NativeAccountBridge account;

    public WebViewReadyCheck(NativeAccountBridge account) {
        this.account = account;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.account.webView != null;
    }
}
