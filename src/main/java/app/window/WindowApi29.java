/*
 * Static wrappers for the two bar contrast setters, which exist only from API 29. They are
 * separate methods, so a caller can turn off either bar's contrast alone.
 */
package app.window;

import android.view.Window;

/**
 * API 29 window calls: the system keeps no contrast scrim behind the black bars.
 */
public final class WindowApi29 {
    private WindowApi29() {
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
