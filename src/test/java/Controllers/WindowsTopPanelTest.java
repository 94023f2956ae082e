package Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.RunningProgram.onFx;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import sample.Main;
import testsupport.RunningProgram;

/**
 * Issue 10: the Windows title bar loads without a resource bundle, as MainController loads it, and
 * shows the device type as its title.
 */
class WindowsTopPanelTest {

    @Test
    void topPanelLoadsAndShowsTitle() throws Exception {
        RunningProgram.startFx();
        // No resource bundle is given, so the load fails if the FXML asks for one.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/top_panels/windows_top_panel.fxml"));
        // Loading builds controls, so it runs on the FX thread.
        HBox topPanel = onFx(loader::load);

        assertEquals(Main.getDeviceType().toString(), ((Label) topPanel.lookup("#title_label")).getText());
    }
}
