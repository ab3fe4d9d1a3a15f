package androidx.lifecycle;

import android.view.Window;

/**
 * API 29 window calls: the system keeps no contrast scrim behind the black bars.
 */
public final class t_2 {
    private t_2() {
    }

    public static void i(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void r(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
