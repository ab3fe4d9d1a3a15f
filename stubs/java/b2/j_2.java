/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a task that runs its work when n() is called and tells the listeners in d (a b2.i_2); and the
 * registry of sign-in requests still waiting for their result (k registers, d asks, l and h remove). */
package b2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class j_2 {
    public final Callable<Object> a;
    public final Object d = new i_2();
    final Set<Object> waiting = Collections.synchronizedSet(new HashSet<>());

    public j_2(Callable<Object> work) {
        this.a = work;
    }

    /** True for a non-empty token of at most max characters. */
    public static boolean a(int max, String token) {
        return token != null && !token.isEmpty() && token.length() <= max;
    }

    public void b(Executor executor, d_2 listener) {
        ((i_2) d).g(executor, listener);
    }

    public void n() {
        try {
            ((i_2) d).complete(a.call(), null);
        } catch (Exception e) {
            ((i_2) d).complete(null, e);
        }
    }

    public void k(Object request) {
        waiting.add(request);
    }

    public boolean d(Object request) {
        return waiting.contains(request);
    }

    /** The request failed. */
    public void h(Object request) {
        waiting.remove(request);
    }

    /** The request is answered. */
    public void l(Object request) {
        waiting.remove(request);
    }
}
