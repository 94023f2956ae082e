/*
 * Update check over a plain URL connection. checkUpdate reads the whole version file under the
 * stored base URL and lets UpdateFileDescription compare it with the running version from config.
 * Any exception is printed and gives a default description.
 */
package Helpers;

import Controllers.MainController;

import java.io.InputStream;
import java.net.URL;

import sample.Main;

/**
 * Checks for a software update through URLConnection: reads the "version" file under the update
 * address (see StaticHelpers.getUpdateURL).
 */
public class AppLoaderService {
    private final String url;
    private final MainController mainController;

    public AppLoaderService(String url, MainController mainController) {
        this.url = url;
        this.mainController = mainController;
    }

    public UpdateFileDescription checkUpdate() {
        // try-with-resources closes the stream even when parsing throws; the bytes are decoded
        // with the platform's default charset.
        try (InputStream inputStream = new URL(url + "/version").openConnection().getInputStream()) {
            return UpdateFileDescription.fromVersionFile(new String(inputStream.readAllBytes()), Main.getConfigPropertiesService().getApplicationVersionInteger());
        } catch (Exception e) {
            System.out.println("Check update exception " + e.getMessage());
            return new UpdateFileDescription();
        }
    }
}
