/*
 * Static wrapper for one window call; setNavigationBarDividerColor exists only from API 28.
 */
package app.window;

import android.graphics.Color;
import android.view.Window;

/**
 * API 28 window call: the navigation bar divider is painted black like the bar.
 */
public final class WindowApi28 {
    private WindowApi28() {
    }

    public static void apply(Window window) {
        window.setNavigationBarDividerColor(Color.BLACK);
    }
}
