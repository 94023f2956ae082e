package Controllers;

import Data.Models.BaseItem;

import Helpers.I18N;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Controller of the home screen: a search over the base and the user programs. Choosing a result
 * opens it in its own section.
 */
public class StartMenuSceneController implements Initializable {
    @FXML
    private Label start_menu_title_label;
    @FXML
    private TextField search_text_field;
    @FXML
    private ListView<BaseItem<?>> search_result_list_view;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        start_menu_title_label.textProperty().bind(I18N.createStringBinding("home_screen", true));
        // A supplier is used because mainController is set only after initialize.
        initSearch(search_text_field, search_result_list_view, () -> mainController);
    }

    /**
     * Typing lists the complexes and programs whose search path holds the text; a click or Enter
     * on a result opens it through MainController.setSceneByItem. The list is shown only while it
     * has results.
     */
    static void initSearch(TextField searchTextField, ListView<BaseItem<?>> resultListView,
                           Supplier<MainController> mainControllerSupplier) {
        searchTextField.promptTextProperty().bind(I18N.createStringBinding("search", true));
        searchTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Blank text clears the results without searching; other text is searched with its
            // outer spaces trimmed.
            if (newValue.trim().isEmpty()) {
                resultListView.getItems().clear();
            } else {
                resultListView.getItems().setAll(mainControllerSupplier.get().searchForFullBaseItems(newValue.trim(), true));
            }
        });
        // Managed follows visible, so the hidden list takes no space in the layout.
        resultListView.visibleProperty().bind(Bindings.isNotEmpty(resultListView.getItems()));
        resultListView.managedProperty().bind(resultListView.visibleProperty());
        resultListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(BaseItem<?> item, boolean empty) {
                super.updateItem(item, empty);
                // The path is "group/complex/program"; names of the main database are keys.
                setText(empty || item == null ? null : Arrays.stream(item.getItemSearchPathProperty().split("/"))
                        .map(name -> I18N.get(name, false)).collect(Collectors.joining(" / ")));
            }
        });
        // Does nothing when no result is selected, for example after a click on empty space in the
        // list.
        Runnable openSelectedItem = () -> {
            BaseItem<?> selectedItem = resultListView.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                mainControllerSupplier.get().setSceneByItem(selectedItem.getItemType(), selectedItem);
            }
        };
        resultListView.setOnMouseClicked(event -> openSelectedItem.run());
        resultListView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                openSelectedItem.run();
            }
        });
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public TextField getSearch_text_field() {
        return search_text_field;
    }
}
