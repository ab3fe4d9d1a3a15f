/*
 * Holds the menu and its callback as public mutable fields, so either can be replaced after
 * construction.
 */
package app.menuview;

import app.menu.MenuCallback;
import app.menu.MenuModel;

/** Presents menu for a toolbar and forwards its state changes to callback. */
public class ToolbarMenuPresenter {
    public MenuCallback callback;
    public MenuModel menu;

    public ToolbarMenuPresenter(MenuModel menu, MenuCallback callback) {
        this.menu = menu;
        this.callback = callback;
    }
}
