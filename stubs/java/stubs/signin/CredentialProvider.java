/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential provider. */
package stubs.signin;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface CredentialProvider {
    boolean isAvailableOnDevice();

    void onGetCredential(Context context, CredentialRequest request, CancellationSignal cancellation, Executor executor,
                         SignInReply receiver);
}
