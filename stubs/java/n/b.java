/* Stand-in for the AndroidX main-thread executor lookup. */
package n;

import android.content.Context;

import java.util.concurrent.Executor;

public final class b {
    private b() {
    }

    public static Executor n(Context context) {
        return context.getMainExecutor();
    }
}
