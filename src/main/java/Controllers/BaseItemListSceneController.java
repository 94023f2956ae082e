package Controllers;

import Data.Models.BaseItem;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Frame of the list screens (my programs, base directory, archive, SD directory, USB device): a
 * title box with the title and subtitle, the add button and the search field, and under it the
 * search results. MainController puts the shown list scene into the root box as its third child.
 */
public class BaseItemListSceneController implements Initializable {
    @FXML
    private VBox base_item_list_root_box;
    @FXML
    private HBox title_box;
    @FXML
    private Label screen_title_label;
    @FXML
    private Label screen_sub_title_label;
    @FXML
    private Button add_item_button;
    @FXML
    private TextField search_text_field;
    @FXML
    private ListView<BaseItem<?>> search_result_list_view;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The supplier reads mainController only when the user types, since setMainController runs
        // after initialize.
        StartMenuSceneController.initSearch(search_text_field, search_result_list_view, () -> mainController);
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public MainController getMainController() {
        return mainController;
    }

    public VBox getRootBox() {
        return base_item_list_root_box;
    }

    public HBox getTitleBox() {
        return title_box;
    }

    public Label getScreenTitleLabel() {
        return screen_title_label;
    }

    public Label getScreenSubTitleLabel() {
        return screen_sub_title_label;
    }

    public Button getAddItemButton() {
        return add_item_button;
    }

    /**
     * Empty text clears the result list through the search listener, which also hides the list.
     */
    public void cleanSearchTextField() {
        search_text_field.setText("");
    }
}
