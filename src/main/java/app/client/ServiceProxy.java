/*
 * Adds nothing to BaseProxy beyond giving ServiceClient a distinct proxy type.
 */
package app.client;

import android.os.IBinder;

import app.binder.BaseProxy;

/** The proxy of the service a ServiceClient talks to. */
public class ServiceProxy extends BaseProxy {
    public ServiceProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
