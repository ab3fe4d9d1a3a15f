/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the outcome of one attempt and its listeners; request and registry carry what the attempt is about. Each
 * listener hears the outcome once, on its executor, also when it is added after the outcome. */
package stubs.signin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class SignInAttempt {
    public Object request;
    public Object registry;
    final List<ExecutorSuccessListener> successes = new ArrayList<>();
    final List<Object[]> failures = new ArrayList<>();
    boolean done;
    Object result;
    Exception failure;

    public synchronized void addSuccessListener(ExecutorSuccessListener listener) {
        successes.add(listener);
        dispatch();
    }

    public synchronized void addFailureListener(Executor executor, FailureListener listener) {
        failures.add(new Object[] {executor, listener});
        dispatch();
    }

    /** The attempt failed. */
    public synchronized void fail() {
        complete(null, new IllegalStateException("sign-in attempt failed"));
    }

    /** The attempt succeeded with result. */
    public synchronized void succeed(Object value) {
        complete(value, null);
    }

    synchronized void complete(Object value, Exception error) {
        if (done) {
            return;
        }
        done = true;
        result = value;
        failure = error;
        dispatch();
    }

    private void dispatch() {
        if (!done) {
            return;
        }
        if (failure == null) {
            for (ExecutorSuccessListener listener : successes) {
                Object value = result;
                listener.executor.execute(() -> listener.listener.onSuccess(value));
            }
        } else {
            for (Object[] listener : failures) {
                Exception error = failure;
                ((Executor) listener[0]).execute(() -> ((FailureListener) listener[1]).onFailure(error));
            }
        }
        successes.clear();
        failures.clear();
    }
}
