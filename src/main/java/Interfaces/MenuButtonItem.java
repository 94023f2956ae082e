package Interfaces;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Button;

/**
 * An entry of the navigation menu. NavigationSlideMenu finds its entries among its children with
 * instanceof, so an implementation is a Node.
 */
public interface MenuButtonItem {

    /**
     * Toggles between the full entry (icon and name) and the compact one (icon only).
     */
    void setSmallMode();

    StringBinding getNameStringBinding();

    /**
     * Toggles the selected state.
     */
    void setSelected();

    boolean isSelected();

    /**
     * Firing this button opens the entry's screen; the tests navigate this way.
     */
    Button getMenuButton();
}
