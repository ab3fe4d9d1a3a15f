/*
 * Adapts a ServiceProxy to BaseGmsClient: getService always returns the proxy passed at
 * construction.
 */
package app.client;

import com.google.android.gms.common.internal.BaseGmsClient;

/** A service client connected to one ServiceProxy. */
public class ServiceClient extends BaseGmsClient {
    public final ServiceProxy proxy;

    public ServiceClient(ServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public Object getService() {
        return proxy;
    }
}
