package app.menuview;

import app.menu.MenuCallback;

/** A MenuCallback registered with a menu view. */
public interface MenuStateListener extends MenuCallback {
}
