/*
 * MenuStateListener extends this; the interface itself sets no call order.
 */
package app.menu;

/** Receives menu close notifications and decides which submenus may detach. */
public interface MenuCallback {
    void forwardStateChange(MenuModel menu, boolean allMenusAreClosing);

    boolean isDetachable(MenuModel menu);
}
