/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the availability check. 0 (available) only when a com.google.android.gms package is installed,
 * signed with a trusted certificate (DeviceKeyAttestor.isGoogleSignedPackage), at least the minimum
 * version and enabled; 1 missing, 2 too old, 3 disabled, 9 invalid signature. */
package stubs.signin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.keys.DeviceKeyAttestor;

public final class PlayServicesAvailability {
    public static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

    public int check(Context context, int minimumVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.google.android.gms",
                    PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        DeviceKeyAttestor.getInstance(context);
        if (!DeviceKeyAttestor.isGoogleSignedPackage(info, true)) {
            return 9;
        }
        if (info.getLongVersionCode() < minimumVersion) {
            return 2;
        }
        return info.applicationInfo != null && !info.applicationInfo.enabled ? 3 : 0;
    }
}
