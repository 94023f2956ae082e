/*
 * Update download dialog. Once the dialog is shown, a new thread runs startLoadUpdate while the
 * progress box follows the service's load task. The result goes back to the FX thread, which
 * closes the dialog and shows an information or warning snackbar.
 */
package Dialogs;

import Helpers.AppLoaderServerService;
import Helpers.I18N;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.layout.VBox;

/**
 * Loads the software update off the FX thread, shows its progress and reports the result.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(AppLoaderServerService appLoaderServerService) {
        setRootPane(new VBox(getTitlePane(getI18NLabel("update_software")), getProgressBox(appLoaderServerService.getLoadServerTask())));

        setOnShown(event -> new Thread(() -> {
            // An IOException leaves this false, so the warning snackbar is shown.
            boolean result = false;
            try {
                result = appLoaderServerService.startLoadUpdate();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This copy is needed because the lambda below cannot capture result, which is
            // reassigned.
            boolean finalResult = result;
            Platform.runLater(() -> {
                close();
                if (finalResult) {
                    appLoaderServerService.getMainController().getSnackBarService().getInformationSnackBar(I18N.get("update_loaded_message", true));
                } else {
                    appLoaderServerService.getMainController().getSnackBarService().getWarningSnackBar(I18N.get("update_loading_error_message", true));
                }
            });
        }).start());
    }
}
