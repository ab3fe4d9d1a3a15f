/*
 * close records both flags and nothing resets them; getRootMenu returning this ends the parent
 * walk in SubMenuModel.
 */
package app.menu;

/** A menu; it is its own root unless it is a submenu. */
public class MenuModel {
    public boolean closed;
    public boolean allMenusClosed;

    public MenuModel getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        closed = true;
        allMenusClosed = allMenusAreClosing;
    }
}
