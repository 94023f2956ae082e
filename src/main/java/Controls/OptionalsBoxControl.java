package Controls;

import Helpers.StaticHelpers;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

/**
 * A row of mutually exclusive options. The selected index is -1 when no option is chosen.
 */
public class OptionalsBoxControl extends HBox {
    private final List<ToggleButton> items = new ArrayList<>();
    private final IntegerProperty selectedItemIndex = new SimpleIntegerProperty(-1);

    /**
     * @param options pairs of the option text and its tooltip key
     */
    private OptionalsBoxControl(String... options) {
        getStyleClass().add("optionals_box");
        // The options must come in pairs, so the count must be even; each step takes the text and
        // then its tooltip key.
        for (int i = 0; i < options.length; i += 2) {
            ToggleButton item = new ToggleButton(options[i]);
            item.setTooltip(StaticHelpers.getToolTip(options[i + 1]));
            item.getStyleClass().add("optionals_box_item");
            // Because i steps by 2, the item index is i / 2. The strings at positions 4 and 5
            // become option 2. The lambda keeps this copy, not the loop variable.
            int index = items.size();
            item.setOnAction(event -> {
                selectedItemIndex.set(index);
                // This is called directly because clicking the option that is already selected
                // sets the same index and fires no change. Without it, that click would leave the
                // toggle unselected.
                updateItems();
            });
            items.add(item);
        }
        getChildren().addAll(items);
        // Selecting from code through setSelectedItem or unselectAllItems updates the buttons
        // through this listener.
        selectedItemIndex.addListener((observable, oldValue, newValue) -> updateItems());
    }

    /**
     * Polarity: 0 positive, 1 negative, 2 bipolar, 3 null out (the last one is used for rows
     * without a first-channel frequency).
     */
    public static OptionalsBoxControl getPolarityCustomBox() {
        return new OptionalsBoxControl("+", "positive", "−", "negative", "±", "bipolarity", "0", "null_out");
    }

    /**
     * Second channel of a three-channel device: option 0 is output code 0, option 1 is code 5 (off).
     */
    public static OptionalsBoxControl getOutPutSecondChannelTypeOptionalBox() {
        return new OptionalsBoxControl("E", "electrodes", "0", "null_out");
    }

    /**
     * Third channel (inductor): options 0, 1, 2 are output codes 1, 3, 5 (5 is off).
     */
    public static OptionalsBoxControl getInductorOutPutTypeOptionalBox() {
        return new OptionalsBoxControl("L", "inductor", "E", "electrodes", "0", "null_out");
    }

    /**
     * Output type of a two-channel device; the option index is the output code.
     */
    public static OptionalsBoxControl getOutPutTypeOptionalBox() {
        return new OptionalsBoxControl("E", "electrodes", "L", "inductor", "E/L", "output_type");
    }

    public static int secondChannelOutPutTypeToOption(int outPutType) {
        // Any code other than 5 maps to option 0.
        return outPutType == 5 ? 1 : 0;
    }

    public static int inductorOutPutTypeToOption(int outPutType) {
        switch (outPutType) {
            case 1:
                return 0;
            case 3:
                return 1;
            case 5:
                return 2;
            default:
                // An unknown code gives -1, which leaves every option unselected.
                return -1;
        }
    }

    public IntegerProperty selectedItemIndexProperty() {
        return selectedItemIndex;
    }

    public void setSelectedItem(int index) {
        selectedItemIndex.set(index);
    }

    public void unselectAllItems() {
        selectedItemIndex.set(-1);
    }

    public List<ToggleButton> getItems() {
        return items;
    }

    private void updateItems() {
        for (int i = 0; i < items.size(); i++) {
            // An index of -1, or any index out of range, leaves every button unselected.
            items.get(i).setSelected(i == selectedItemIndex.get());
        }
    }
}
