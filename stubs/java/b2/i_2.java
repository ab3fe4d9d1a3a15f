/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): the outcome of one attempt and its listeners; b and c carry what the attempt is about. Each
 * listener hears the outcome once, on its executor, also when it is added after the outcome. */
package b2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class i_2 {
    public Object b;
    public Object c;
    final List<h_2> successes = new ArrayList<>();
    final List<Object[]> failures = new ArrayList<>();
    boolean done;
    Object result;
    Exception failure;

    public synchronized void f(h_2 listener) {
        successes.add(listener);
        dispatch();
    }

    public synchronized void g(Executor executor, d_2 listener) {
        failures.add(new Object[] {executor, listener});
        dispatch();
    }

    /** The attempt failed. */
    public synchronized void a() {
        complete(null, new IllegalStateException("sign-in attempt failed"));
    }

    /** The attempt succeeded with result. */
    public synchronized void e(Object value) {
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
            for (h_2 listener : successes) {
                Object value = result;
                listener.a.execute(() -> listener.b.c(value));
            }
        } else {
            for (Object[] listener : failures) {
                Exception error = failure;
                ((Executor) listener[0]).execute(() -> ((d_2) listener[1]).a(error));
            }
        }
        successes.clear();
        failures.clear();
    }
}
