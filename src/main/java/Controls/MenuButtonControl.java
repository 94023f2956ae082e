/*
 * Builds a navigation entry as a VBox holding one button whose text follows a binding and whose
 * graphic is an ImageView that swaps between two preloaded images. setSelected and setSmallMode
 * flip their flags rather than set a value, so each call toggles the state. setSelected routes the
 * new state through setButtonSelectedStyle, which updates the image and the style class together.
 * Subclasses read the small-mode flag through the package-private isSmallMode to react to layout
 * changes.
 */
package Controls;

import Interfaces.MenuButtonItem;

import javafx.beans.binding.StringBinding;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * A navigation menu entry: a button with an icon and a name. The icon switches between the
 * default and the selected image.
 */
public class MenuButtonControl extends VBox implements MenuButtonItem {
    private final Button menuButton = new Button();
    private final StringBinding nameStringBinding;
    private final ImageView iconImageView;
    private final Image defaultIcon;
    private final Image selectedIcon;
    /**
     * Both flags start false, matching the default icon and the LEFT content display set in the
     * constructor.
     */
    private boolean selected = false;
    private boolean smallMode = false;

    public MenuButtonControl(StringBinding text, String defaultIconPath, String selectedIconPath) {
        this.nameStringBinding = text;
        // Both images are loaded once here, so a selection change only swaps the ImageView's
        // image.
        this.defaultIcon = new Image(defaultIconPath);
        this.selectedIcon = new Image(selectedIconPath);
        iconImageView = new ImageView(defaultIcon);

        // The button text is bound, so a later setText on the button throws; change the binding
        // instead.
        menuButton.textProperty().bind(text);
        menuButton.setGraphic(iconImageView);
        menuButton.setContentDisplay(ContentDisplay.LEFT);
        menuButton.setAlignment(Pos.CENTER_LEFT);
        menuButton.setMaxWidth(Double.MAX_VALUE);
        menuButton.getStyleClass().add("menu_button");
        getChildren().add(menuButton);
    }

    @Override
    public void setSmallMode() {
        // Toggle: a second call returns to the wide layout, and GRAPHIC_ONLY hides the text but
        // keeps the icon.
        smallMode = !smallMode;
        menuButton.setContentDisplay(smallMode ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT);
    }

    @Override
    public StringBinding getNameStringBinding() {
        return nameStringBinding;
    }

    @Override
    public void setSelected() {
        // A caller that wants a fixed state must check isSelected first, since a call on an
        // already selected entry deselects it.
        selected = !selected;
        setButtonSelectedStyle(selected);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes only the look; the selected state stays as it is.
     */
    public void setButtonSelectedStyle(boolean selectedStyle) {
        iconImageView.setImage(selectedStyle ? selectedIcon : defaultIcon);
        // Removing before adding keeps at most one copy of the class, so repeated calls with true
        // do not stack duplicates.
        menuButton.getStyleClass().remove("menu_button_selected");
        if (selectedStyle) {
            menuButton.getStyleClass().add("menu_button_selected");
        }
    }

    @Override
    public Button getMenuButton() {
        return menuButton;
    }

    boolean isSmallMode() {
        return smallMode;
    }
}
