package Controls;

import Helpers.I18N;

import javafx.event.ActionEvent;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An image button of the option panels. The icon path holds %s, which is "" for the normal icon
 * and "_selected" for the selected one. An option button keeps its state between clicks; an
 * action button only fires and never stays selected.
 */
public class CustomImageButtonControl extends ToggleButton {
    private static final String OPTIONAL_ICONS_PATH = "/assets/icons/optional_panel_icons/";
    /**
     * A fixed 43 px square, so all panel buttons line up.
     */
    private static final String SQUARE_BUTTON_STYLE = "-fx-pref-height: 43px;\n" + "-fx-min-height: 43px;\n"
            + "-fx-max-height: 43px;\n" + "-fx-pref-width: 43px;\n" + "-fx-min-width: 43px;\n" + "-fx-max-width: 43px;\n"
            + "-fx-background-radius: 8px;";
    private final boolean optionButton;

    /**
     * Buttons made with this constructor always keep their state between clicks.
     */
    public CustomImageButtonControl(String iconPathPattern, String style) {
        this(iconPathPattern, style, true);
    }

    private CustomImageButtonControl(String iconPathPattern, String style, boolean optionButton) {
        this.optionButton = optionButton;
        setStyle(style);
        if (iconPathPattern != null) {
            // The icon starts as the normal one. Each change of the selected state loads the
            // matching icon again.
            ImageView iconImageView = new ImageView(String.format(iconPathPattern, ""));
            setGraphic(iconImageView);
            selectedProperty().addListener((observable, oldValue, newValue) ->
                    iconImageView.setImage(new Image(String.format(iconPathPattern, newValue ? "_selected" : ""))));
        }
    }

    @Override
    public void fire() {
        // Option buttons toggle through ToggleButton.fire. Action buttons send only an
        // ActionEvent, so they never become selected, and they check the disabled state here as
        // ToggleButton.fire does.
        if (optionButton) {
            super.fire();
        } else if (!isDisabled()) {
            fireEvent(new ActionEvent());
        }
    }

    public static CustomImageButtonControl getAutoChangePolarityButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "auto_polarity%s.png", SQUARE_BUTTON_STYLE, true);
    }

    public static CustomImageButtonControl getFibonacciButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "fibonacci%s.png", SQUARE_BUTTON_STYLE, false);
    }

    public static CustomImageButtonControl getEleventhFrequencyButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "eleventh_harmonic%s.png", SQUARE_BUTTON_STYLE, true);
    }

    public static CustomImageButtonControl getThirtyThreeFrequencyButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "thirty_three%s.png", SQUARE_BUTTON_STYLE, true);
    }

    public static CustomImageButtonControl getDuplicateFrequencyButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "duplicate%s.png", SQUARE_BUTTON_STYLE, false);
    }

    public static CustomImageButtonControl getReverseFrequencyButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "reverse%s.png", SQUARE_BUTTON_STYLE, false);
    }

    /**
     * The small modulation switch of one table row.
     */
    public static CustomImageButtonControl getModulationButton() {
        return new CustomImageButtonControl(OPTIONAL_ICONS_PATH + "modulation%s.png",
                "-fx-pref-height: 28px;\n" + "-fx-pref-width: 28px;\n" + "-fx-background-radius: 6px;", true);
    }

    /**
     * A sort entry of the sorting menu: its text follows the language, and it stays selected to
     * show the current order.
     */
    public static CustomImageButtonControl getSortedButton(String i18nKey) {
        // A null icon path gives a text-only button with no graphic.
        CustomImageButtonControl sortedButton = new CustomImageButtonControl(null, "", true);
        sortedButton.textProperty().bind(I18N.createStringBinding(i18nKey, true));
        sortedButton.setMaxWidth(Double.MAX_VALUE);
        return sortedButton;
    }
}
