/*
 * Builds and shows context menus for buttons. creatNumerationListMenu makes numbered items that
 * all call one shared action with their own number, and showContextMenu opens a menu under its
 * owner button.
 */
package Helpers;

import java.util.function.Consumer;

import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * Context menus shown under a button.
 */
public class ContextMenuService {

    /**
     * Items "1".."count" pass their number to the action; with withAllItem an "all" item passes 0.
     */
    public static ContextMenu creatNumerationListMenu(Button owner, int count, boolean withAllItem, Consumer<Byte> action) {
        ContextMenu contextMenu = new ContextMenu();
        for (int i = 1; i <= count; i++) {
            // The number is copied on each pass because the lambda needs an effectively final
            // value; counts above 127 do not fit a byte and come out negative.
            byte number = (byte) i;
            MenuItem menuItem = new MenuItem(String.valueOf(i));
            menuItem.setOnAction(event -> action.accept(number));
            contextMenu.getItems().add(menuItem);
        }
        if (withAllItem) {
            MenuItem allItem = new MenuItem();
            // The text is bound to the I18N binding rather than set once, so the label follows a
            // language change.
            allItem.textProperty().bind(I18N.createStringBinding("all", true));
            allItem.setOnAction(event -> action.accept((byte) 0));
            contextMenu.getItems().add(allItem);
        }
        return contextMenu;
    }

    public static void showContextMenu(Button owner, ContextMenu contextMenu) {
        // With zero offsets, the menu opens right at the button's bottom edge.
        contextMenu.show(owner, Side.BOTTOM, 0, 0);
    }
}
