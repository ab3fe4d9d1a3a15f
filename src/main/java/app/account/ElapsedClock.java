/*
 * Supplies milliseconds since boot, including deep sleep, which do not jump when the user changes
 * the wall clock.
 */
package app.account;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ElapsedClock implements LongSupplier {
    @Override
    public final long getAsLong() {
        return SystemClock.elapsedRealtime();
    }
}
