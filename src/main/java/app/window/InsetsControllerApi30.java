/*
 * Passing 0 as the appearance with both light flags as the mask clears just those two flags. All
 * other appearance bits stay as they are.
 */
package app.window;

import android.view.WindowInsetsController;

/**
 * API 30: clears the light status- and navigation-bar appearances, so bar icons stay light on
 * black.
 */
public final class InsetsControllerApi30 {
    private InsetsControllerApi30() {
    }

    public static void apply(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
