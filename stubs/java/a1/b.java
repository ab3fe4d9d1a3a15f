/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): an authorization result: the code in b, or in g the consent screen still to be shown. */
package a1;

import android.app.PendingIntent;

public final class b {
    public final String b;
    public final PendingIntent g;

    public b(String code, PendingIntent consent) {
        this.b = code;
        this.g = consent;
    }
}
