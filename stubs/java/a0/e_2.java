/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential provider. */
package a0;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface e_2 {
    boolean isAvailableOnDevice();

    void onGetCredential(Context context, k_2 request, CancellationSignal cancellation, Executor executor,
                         androidx.activity.result.c_2 receiver);
}
