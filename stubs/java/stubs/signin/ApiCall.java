/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the description of one API call: its required features, whether it may auto-resolve,
 * its method key and the call itself. */
package stubs.signin;

import com.google.android.gms.common.Feature;

public final class ApiCall {
    public Feature[] features;
    public boolean autoResolve;
    public int methodKey;
    public Object call;

    public static ApiCall builder() {
        return new ApiCall();
    }

    public ApiCall build() {
        if (call == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        return this;
    }
}
