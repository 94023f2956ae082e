/*
 * Downloads the application jar from an FTP server into memory and writes it to the application
 * directory, ready for the next start. startLoadUpdate calls LoadServerTask.call directly, so the
 * download runs on the calling thread, while the task's progress and message still change as bytes
 * arrive. LoadTask does the same kind of in-memory download from a URLConnection, reporting
 * against the stated content length. Both tasks turn the progress into a short percentage string
 * for their message.
 */
package Helpers;

import Controllers.MainController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javafx.concurrent.Task;

import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

public class AppLoaderServerService {
    private final LoadServerTask loadServerTask;
    private final MainController mainController;

    /**
     * The same name is used both for the file on the server and for the local file being written.
     */
    private static final String APP_FILE_NAME = "LifeCommander4.jar";
    private static final String APP_VERSION = "version";


    public AppLoaderServerService(MainController mainController, FtpUtil ftpUtil) {
        this.mainController = mainController;
        loadServerTask = new LoadServerTask(ftpUtil);
    }

    public MainController getMainController() {
        return mainController;
    }

    /**
     * Returns true only when a non-empty download was written to disk. It returns false if the
     * task throws (shown as a warning snack bar), if the result is empty, or if writing fails.
     */
    public boolean startLoadUpdate() throws IOException {
        final long startTime = System.currentTimeMillis();
        byte[] bytes = new byte[0];
        try {
            bytes = loadServerTask.call();
        } catch (Exception e) {
            mainController.getSnackBarService().getWarningSnackBar("Load Server Task exception: " + e.getMessage());
            return false;
        }
        // An empty result means the download failed; do not overwrite anything with it
        if (bytes.length == 0) {
            System.out.println("Update is empty");
            return false;
        }
        System.out.println("Update loaded");
        File updateAppFile;
        // On macOS the jar is overwritten in place; on other systems the bytes go to a file with
        // an added .update suffix next to it.
        if (OSUtils.getOsType() == OSType.MAC_OS) {
            updateAppFile = new File(StaticHelpers.getApplicationDirectory().getAbsolutePath() + "/" + APP_FILE_NAME);
        } else {
            updateAppFile = new File(StaticHelpers.getApplicationDirectory().getAbsolutePath() + "/" + APP_FILE_NAME + ".update");
        }
        System.out.println("New file is saving to " + updateAppFile.getAbsolutePath());
        try {
            StaticHelpers.writeBytes(updateAppFile, bytes);
            System.out.println("Update saved: " + updateAppFile + ". Loading time is " + (System.currentTimeMillis() - startTime));
            System.out.println("A new update is available. Restart application to apply");
            return true;
        } catch (Exception exception) {
            System.out.println("Cannot save new app file: " + exception.getMessage());
        }
        return false;
    }

    public LoadServerTask getLoadServerTask() {
        return loadServerTask;
    }

    /**
     * Streams a URL connection's body into memory in 8 KB chunks, updating progress and a
     * percentage message after each chunk.
     */
    public static class LoadTask extends Task<byte[]> {
        private final URLConnection urlConnection;

        public LoadTask(URLConnection urlConnection) {
            this.urlConnection = urlConnection;
        }

        @Override
        protected byte[] call() throws Exception {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
// read from your connection
            System.out.println("Current connection " + urlConnection.getURL().toString());
            long count = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            long bytesWasRead = 0;
            // One hundredth of the expected size. With 1,000,000 bytes this is 10,000, so 250,000
            // bytes read gives 25.0.
            long percent = count / 100;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
                bytesWasRead += bytesRead;
                updateProgress(bytesWasRead, count);

                float currentPercent = (float) bytesWasRead / (float) percent;
                String percentStringValue = Float.toString(currentPercent);
                // The percentage string is shortened to at most 4 or 5 characters. With one digit
                // before the point, "7.123456" becomes "7.12"; otherwise "42.56789" becomes
                // "42.56". "100.0" is already 5 characters and stays unchanged.
                if (percentStringValue.length() > 5) {
                    if (percentStringValue.indexOf(".") == 1) {
                        percentStringValue = percentStringValue.substring(0, 4);
                    } else {
                        percentStringValue = percentStringValue.substring(0, 5);
                    }
                }
                updateMessage(percentStringValue + "%");
            }

            byte[] returnByteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return returnByteArray;
        }
    }


    /**
     * Fetches the jar over FTP: it gets the file size by full path from the root, moves into the
     * update folder, then streams the file by its bare name.
     */
    public static class LoadServerTask extends Task<byte[]> {
        private final FtpUtil ftpUtil;

        public LoadServerTask(FtpUtil ftpUtil) {
            this.ftpUtil = ftpUtil;
        }

        @Override
        protected byte[] call() throws Exception {
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            long fileSize = 0;
            try {
                // The working directory is reset to the root first, so the size lookup starts from
                // a known place whatever folder a previous call left.
                ftpUtil.moveTo("/");

                fileSize = ftpUtil.getFileSize(StaticHelpers.getUpdateSoftwareServerURL() + "/" + APP_FILE_NAME);
                ftpUtil.moveTo(StaticHelpers.getUpdateSoftwareServerURL());

                inputStream = ftpUtil.getInputStream(APP_FILE_NAME);
                byte[] buffer = new byte[8192];
                int bytesRead = -1;
                long bytesWasRead = 0;
                long percent = fileSize / 100;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                    bytesWasRead += bytesRead;
                    updateProgress(bytesWasRead, fileSize);

                    // Uses the same percentage and trimming scheme as LoadTask, and also prints
                    // each step to the console.
                    float currentPercent = (float) bytesWasRead / (float) percent;
                    String percentStringValue = Float.toString(currentPercent);


                    System.out.println("Current load percent - " + percentStringValue);
                    System.out.println("Current load bytes - " + bytesWasRead);
                    System.out.println("File size - " + fileSize);

                    if (percentStringValue.length() > 5) {
                        if (percentStringValue.indexOf(".") == 1) {
                            percentStringValue = percentStringValue.substring(0, 4);
                        } else {
                            percentStringValue = percentStringValue.substring(0, 5);
                        }
                    }
                    updateMessage(percentStringValue + "%");
                }
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                System.out.println("Ftp util load file exception " + e.getMessage());
                e.printStackTrace();
            } finally {
                byteArrayOutputStream.close();
                if (inputStream != null) inputStream.close();
            }
            return new byte[0];
        }
    }
}
