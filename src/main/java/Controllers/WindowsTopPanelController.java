/*
 * Title bar of the main window: the title starts as the device type from Main, and updateTitle can
 * replace it. Minimise and maximise act on Main's primary stage directly, while close goes through
 * MainController, which setMainController must supply first.
 */
package Controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import sample.Main;

/**
 * Title bar of the undecorated main window on Windows: the device type as the title, and the
 * minimise, maximise/restore and close buttons.
 */
public class WindowsTopPanelController implements Initializable {
    @FXML
    private Label title_label;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        updateTitle(Main.getDeviceType().toString());
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void updateTitle(String title) {
        title_label.setText(title);
    }

    @FXML
    private void minimizeButtonAction() {
        Main.getPrimaryStage().setIconified(true);
    }

    @FXML
    private void maximizeButtonAction() {
        Stage stage = Main.getPrimaryStage();
        // Each click flips the state, so one button both maximises and restores.
        stage.setMaximized(!stage.isMaximized());
    }

    @FXML
    private void closeButtonAction() {
        // The main controller does the closing instead of this bar closing the stage itself.
        mainController.closeApplication();
    }
}
