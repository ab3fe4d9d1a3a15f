/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the platform credential provider. Robolectric has no platform credential service, so it reports
 * itself unavailable and the Play services provider is used. */
package a0;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class h_2 implements e_2 {
    public final Context a;

    public h_2(Context context) {
        this.a = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return false;
    }

    @Override
    public void onGetCredential(Context context, k_2 request, CancellationSignal cancellation, Executor executor,
                                androidx.activity.result.c_2 receiver) {
        executor.execute(() -> receiver.i(new b0.d_2("platform credential service unavailable", 3)));
    }
}
