/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a success listener bound to the executor it runs on. */
package stubs.signin;

import java.util.concurrent.Executor;

public final class ExecutorSuccessListener {
    public final Executor executor;
    public final SuccessListener listener;

    public ExecutorSuccessListener(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }
}
