/*
 * asBinder hands back the remote given at construction, so the proxy and its subclasses such as
 * ServiceProxy expose that same binder.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;

/** Client side of a binder interface: the remote object and its interface descriptor. */
public class BaseProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
