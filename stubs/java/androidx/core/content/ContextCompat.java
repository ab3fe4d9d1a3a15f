/* Stand-in for the AndroidX main-thread executor lookup. */
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static Executor getMainExecutor(Context context) {
        // Always calls Context.getMainExecutor, while AndroidX does so only from API 28 and wraps
        // a main-looper Handler below that.
        return context.getMainExecutor();
    }
}
