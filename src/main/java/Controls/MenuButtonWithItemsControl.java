/*
 * Extends the menu entry with a VBox of sub-buttons under the main button, shown only while the
 * entry is selected and not in small mode. Both overridden toggles call the parent first, so the
 * flags are already flipped when updateSubButtonsBox reads them. The highlighted sub-button is
 * tracked separately by index and marked with a style class.
 */
package Controls;

import java.util.List;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * A navigation menu entry with sub-buttons, which are shown under it while the entry is selected
 * and the menu is wide.
 */
public class MenuButtonWithItemsControl extends MenuButtonControl {
    private final List<Button> subButtons;
    private final VBox subButtonsBox = new VBox();
    /**
     * -2 nothing, -1 the entry itself, 0.. the sub-button with that index.
     */
    private int selectedButtonIndex = -2;

    public MenuButtonWithItemsControl(StringBinding text, String defaultIconPath, String selectedIconPath,
                                      List<Button> subButtons) {
        super(text, defaultIconPath, selectedIconPath);
        this.subButtons = subButtons;
        // Buttons are styled and put into the box only here, at construction.
        for (Button subButton : subButtons) {
            subButton.getStyleClass().add("menu_sub_button");
            subButton.setMaxWidth(Double.MAX_VALUE);
        }
        subButtonsBox.getChildren().addAll(subButtons);
        subButtonsBox.getStyleClass().add("menu_sub_buttons_box");
        getChildren().add(subButtonsBox);
        // Runs once here so the box starts hidden, since a new entry is not selected.
        updateSubButtonsBox();
    }

    @Override
    public void setSmallMode() {
        super.setSmallMode();
        updateSubButtonsBox();
    }

    @Override
    public void setSelected() {
        super.setSelected();
        updateSubButtonsBox();
    }

    /**
     * Stored without a range check; any index outside the list, such as -1 or -2, clears every
     * highlight, while index 1 with three buttons highlights only the second.
     */
    public void setSelectedButtonIndex(int selectedButtonIndex) {
        this.selectedButtonIndex = selectedButtonIndex;
        for (int i = 0; i < subButtons.size(); i++) {
            subButtons.get(i).getStyleClass().remove("menu_sub_button_selected");
            if (i == selectedButtonIndex) {
                subButtons.get(i).getStyleClass().add("menu_sub_button_selected");
            }
        }
    }

    public int getSelectedButtonIndex() {
        return selectedButtonIndex;
    }

    private void updateSubButtonsBox() {
        boolean show = isSelected() && !isSmallMode();
        subButtonsBox.setVisible(show);
        // Turning managed off along with visible removes the box from layout, so the entry shrinks
        // instead of leaving an empty gap.
        subButtonsBox.setManaged(show);
    }
}
