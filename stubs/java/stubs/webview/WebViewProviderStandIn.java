// Stand-in for the system WebView provider (the WebView package is a device part Robolectric
// lacks): only the file chooser's result parsing, which WebChromeClient.FileChooserParams.parseResult
// asks the provider for. Other provider calls throw, as they do without a provider.
package stubs.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {
    }

    /** Makes the stand-in the process's WebView provider, as the platform has one loaded. */
    public static void install() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("parseFileChooserResult")) {
                        return parseFileChooserResult((Integer) args[0], (Intent) args[1]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getStatics")) {
                        return statics;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        try {
            Field field = WebViewFactory.class.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            field.set(null, provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picked file's Uri on RESULT_OK with data; null for a cancel or no pick. */
    static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return uri == null ? null : new Uri[] {uri};
    }
}
