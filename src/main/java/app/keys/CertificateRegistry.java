/*
 * Only static, unsynchronized fields; nothing here sets them or checks them for null.
 */
package app.keys;

import android.content.Context;

/** Process-wide certificate state: the lookup, and the application context set once. */
public final class CertificateRegistry {
    public static CertificateLookup lookup;
    public static Context appContext;

    private CertificateRegistry() {
    }
}
