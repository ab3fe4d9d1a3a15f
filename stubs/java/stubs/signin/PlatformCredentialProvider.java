/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the platform credential provider. Robolectric has no platform credential service, so it reports
 * itself unavailable and the Play services provider is used. */
package stubs.signin;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class PlatformCredentialProvider implements CredentialProvider {
    public final Context context;

    public PlatformCredentialProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return false;
    }

    @Override
    public void onGetCredential(Context context, CredentialRequest request, CancellationSignal cancellation, Executor executor,
                                SignInReply receiver) {
        // Every request fails with kind 3 and no credential selector is shown, unlike the platform
        // service.
        executor.execute(() -> receiver.onError(new CredentialException("platform credential service unavailable", 3)));
    }
}
