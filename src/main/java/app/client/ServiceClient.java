package app.client;

/** A service client connected to one ServiceProxy. */
public class ServiceClient extends com.google.android.gms.common.internal.a_2 {
    public final ServiceProxy proxy;

    public ServiceClient(ServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public Object q() {
        return proxy;
    }
}
