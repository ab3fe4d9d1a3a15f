/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a success listener bound to the executor it runs on. */
package b2;

import java.util.concurrent.Executor;

public final class h_2 {
    public final Executor a;
    public final c_2 b;

    public h_2(Executor executor, c_2 listener) {
        this.a = executor;
        this.b = listener;
    }
}
