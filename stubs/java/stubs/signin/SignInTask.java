/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a task that runs its work when run() is called and tells the listeners in attempt (a SignInAttempt); and the
 * registry of sign-in requests still waiting for their result (register, isWaiting, and markAnswered
 * and markFailed remove). */
package stubs.signin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class SignInTask {
    public final Callable<Object> work;
    public final SignInAttempt attempt = new SignInAttempt();
    final Set<Object> waiting = Collections.synchronizedSet(new HashSet<>());

    public SignInTask(Callable<Object> work) {
        this.work = work;
    }

    /** True for a non-empty token of at most max characters. */
    public static boolean isValidToken(int max, String token) {
        return token != null && !token.isEmpty() && token.length() <= max;
    }

    public void addFailureListener(Executor executor, FailureListener listener) {
        attempt.addFailureListener(executor, listener);
    }

    public void run() {
        try {
            attempt.complete(work.call(), null);
        } catch (Exception e) {
            attempt.complete(null, e);
        }
    }

    public void register(Object request) {
        waiting.add(request);
    }

    public boolean isWaiting(Object request) {
        return waiting.contains(request);
    }

    /** The request failed. */
    public void markFailed(Object request) {
        waiting.remove(request);
    }

    /** The request is answered. */
    public void markAnswered(Object request) {
        waiting.remove(request);
    }
}
