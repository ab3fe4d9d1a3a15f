/*
 * getRootMenu follows parentMenu links: for submenu C of submenu B of menu A, C asks B, B asks A,
 * and A returns itself.
 */
package app.menu;

/** A submenu opened from menuItem of parentMenu; its root is the parent's root. */
public class SubMenuModel extends MenuModel {
    public MenuModel parentMenu;
    public Object menuItem;

    public SubMenuModel(MenuModel parentMenu, Object menuItem) {
        this.parentMenu = parentMenu;
        this.menuItem = menuItem;
    }

    @Override
    public MenuModel getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
