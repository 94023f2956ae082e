package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.RunningProgram.onFx;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import testsupport.RunningProgram;

/**
 * Issue 10: the Windows title bar loads without a resource bundle, as MainController loads it, and
 * updateTitle shows the device type.
 */
class WindowsTopPanelTest {

    @Test
    void topPanelLoadsAndShowsTitle() throws Exception {
        RunningProgram.startFx();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/top_panels/windows_top_panel.fxml"));
        HBox topPanel = onFx(loader::load);
        WindowsTopPanelController controller = loader.getController();

        onFx(() -> {
            controller.updateTitle("SWEEPER_CT_4");
            return null;
        });
        assertEquals("SWEEPER_CT_4", ((Label) topPanel.lookup("#title_label")).getText());
    }
}
