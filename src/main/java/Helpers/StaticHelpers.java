package Helpers;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;

import Enums.ItemType;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;

import sample.Main;

/**
 * Static helpers shared by the whole application: resources and files, server paths, OS
 * commands, item names and types, plural keys and time, percent and number formatting.
 */
public class StaticHelpers {

    /**
     * Copies the classpath resource "/resourceName" into the folder and returns the written
     * file's path. An existing file is replaced unless keepExisting is set.
     */
    public static String ExportResource(String resourceName, Path folder, boolean keepExisting) throws Exception {
        Path resultPath = folder.resolve(resourceName);
        // A kept file is returned without checking that the resource exists.
        if (keepExisting && Files.exists(resultPath)) {
            return resultPath.toString();
        }
        try (InputStream stream = StaticHelpers.class.getResourceAsStream("/" + resourceName)) {
            if (stream == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }
            // Folders are created only once the resource is found, so a missing resource leaves no
            // empty folder behind.
            Files.createDirectories(folder);
            Files.copy(stream, resultPath, StandardCopyOption.REPLACE_EXISTING);
        }
        return resultPath.toString();
    }

    // folder of the running jar (or of the classes folder when started from the build)
    public static File getApplicationDirectory() {
        try {
            // toURI decodes escaped characters such as "%20" in the jar's location into a real
            // file path.
            return new File(StaticHelpers.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            // When the code source cannot be read, the working directory is used.
            return Path.of("").toAbsolutePath().toFile();
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    // FTP folder of the application update, without a trailing slash
    public static String getUpdateSoftwareServerURL() {
        return Main.getConfigPropertiesService().getSoftwareUpdateUrl();
    }

    // FTP folder of the firmware for a device name ("NAME" or "NAME/HARD VERSION"), ends with "/"
    public static String getUpdateFirmwareServerURL(String deviceName) {
        // The configured path must have no trailing slash, or the URL gets "//". Example: device
        // "NAME/HARD VERSION" gives firmwareUrl + "/NAME/HARD VERSION/".
        return Main.getConfigPropertiesService().getFirmwareUpdateUrl() + "/" + deviceName + "/";
    }

    // FTP folder of the device system files, ends with "/"
    public static String getUpdateDeviceFilesServerURL(String deviceName) {
        return Main.getConfigPropertiesService().getBootLoaderUpdatePath() + "/" + deviceName + "/";
    }

    // the software update folder as an ftp:// URL, read through URLConnection by AppLoaderService
    public static String getUpdateURL() {
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        // The server address is joined straight to the update path, so that path must begin with
        // "/". Login and password go in unescaped, so they must not contain ':', '@' or '/'.
        return "ftp://" + config.getServerLogin() + ":" + config.getServerPassword() + "@" + config.getServerUrl() + config.getSoftwareUpdateUrl();
    }

    /**
     * Runs the command line (split at spaces) and returns its output with errors merged in; an
     * empty string when it cannot be run.
     */
    public static String startProcess(String commandLine) {
        try {
            Process process = new ProcessBuilder(commandLine.split("\\s+")).redirectErrorStream(true).start();
            // All output is read before waitFor, so a process that writes a lot cannot block on a
            // full pipe.
            String output = new String(process.getInputStream().readAllBytes());
            // The exit code is not checked, so whatever was printed is returned, even on failure.
            process.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            System.out.println("Start process exception " + e.getMessage());
            return "";
        }
    }

    /**
     * Runs the command as root through "sudo -S", which reads the password from the input, and
     * returns its standard output (empty when sudo refuses).
     */
    public static String getProcessByRoot(String commandLine, String password) throws IOException {
        // An empty prompt keeps sudo's prompt text out of the output.
        List<String> command = new ArrayList<>(List.of("sudo", "-S", "-p", ""));
        command.addAll(Arrays.asList(commandLine.split(" ")));
        // Errors go to this program's console, so the returned text holds only standard output.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream input = process.getOutputStream()) {
            // Closing the stream after the password gives the command end of input, so it does not
            // wait for more.
            input.write((password + "\n").getBytes());
        }
        return new String(process.getInputStream().readAllBytes());
    }

    // true when a process with this image name other than this one runs (Windows tasklist)
    public static boolean checkProcess(String exeName) {
        String output = startProcess("tasklist /FI \"IMAGENAME eq " + exeName + "\" /NH /FO CSV");
        // With /FO CSV each line is the quoted image name followed by the quoted PID. Example:
        // "app.exe","1234",…. Any line holding this process's quoted PID is skipped.
        String ownPid = "\"" + ProcessHandle.current().pid() + "\"";
        // Matched case-insensitively, since Windows image names ignore case.
        return output.lines().anyMatch(line -> line.toLowerCase().startsWith(("\"" + exeName + "\"").toLowerCase()) && !line.contains(ownPid));
    }

    public static void getInfoBox(String title, String contentText, String headerText) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        alert.showAndWait();
    }

    // adds an inbound Windows firewall rule for the program's exe unless one with its name exists
    public static String addToFirewall() {
        String appName = Main.getConfigPropertiesService().getApplicationName();
        // The exe is expected in the working directory.
        String exePath = Path.of("").toAbsolutePath() + File.separator + appName + ".exe";
        String rule = startProcess("netsh advfirewall firewall show rule name=\"" + appName + "\"");
        // If the name shows up in netsh's output, the rule counts as existing: nothing is added
        // and that output is returned.
        if (rule.contains(appName)) {
            return rule;
        }
        return startProcess("netsh advfirewall firewall add rule name=\"" + appName + "\" dir=in action=allow program=\"" + exePath + "\" enable=yes");
    }

    // is the serial port with this system name still present
    public static boolean checkComPort(String systemPortName) {
        return Arrays.stream(SerialPort.getCommPorts()).anyMatch(port -> port.getSystemPortName().equals(systemPortName));
    }

    // local names follow the current locale: names of the main database are bundle keys
    public static void updateItemsLocale(BaseItem<?> baseItem) {
        // Frequency models, and anything under them, keep their names.
        if (baseItem instanceof FrequencyModel) return;
        baseItem.setLocaleName(I18N.get(baseItem.getName(), false));
        baseItem.getChildList().forEach(child -> {
            child.setParentName(baseItem.getLocaleName());
            updateItemsLocale(child);
        });
        // the search path is made of the names the user sees
        if (baseItem instanceof ComplexModel) {
            ((ComplexModel) baseItem).updateSearchItem();
        }
    }

    public static void setBaseItemType(BaseItem<?> baseItem, ItemType itemType) {
        baseItem.setItemType(itemType);
        baseItem.getChildList().forEach(child -> setBaseItemType(child, itemType));
    }

    // items read from a file keep their local names; only empty ones are filled from the name
    public static void setBaseItemLocaleName(BaseItem<?> baseItem) {
        if (baseItem instanceof FrequencyModel) return;
        if (baseItem.getLocaleName() == null || baseItem.getLocaleName().isEmpty()) {
            baseItem.setLocaleName(I18N.get(baseItem.getName(), false));
        }
        baseItem.getChildList().forEach(StaticHelpers::setBaseItemLocaleName);
    }

    // bundle key of the plural form: base + "_one", "_few" or "_many"
    public static String getQuantityString(String baseKey, int count) {
        // Examples: 1 and 21 give "_one"; 2–4 and 22 give "_few"; 11–14, 5 and 0 give "_many".
        // Negative counts give "_many", because Java's % keeps the sign.
        if (count % 10 == 1 && count % 100 != 11) {
            return baseKey + "_one";
        }
        if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) {
            return baseKey + "_few";
        }
        return baseKey + "_many";
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    // drops control and format characters, line breaks excepted
    public static String replaceNonPrintable(String text) {
        // \p{C} also covers '\r' and '\t', so only '\n' survives. Example: "a\r\nb" gives "a\nb".
        return text.replaceAll("[\\p{C}&&[^\\n]]", "");
    }

    public static Tooltip getToolTip(String key) {
        Tooltip tooltip = new Tooltip();
        tooltip.getStyleClass().add("tooltip_style");
        tooltip.textProperty().bind(I18N.createStringBinding(key, true));
        return tooltip;
    }

    public static String round(String value, int places) {
        // Examples: ("2.345", 2) gives "2.35", ("2.50", 2) gives "2.5", ("10", 0) gives "10".
        // toPlainString keeps "10" from turning into "1E+1". Text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // seconds as HH:MM:SS
    public static String longFormatTime(long seconds) {
        // Example: 3725 gives "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    // seconds as MM:SS
    public static String shortFormatTime(int seconds) {
        // Minutes go past 59: 3725 gives "62:05".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Both forms parse alike. The number of parts, not the method called, decides whether the
     * first part is hours.
     */
    public static int stringTimeToSecLong(String time) {
        return stringTimeToSec(time);
    }

    public static int stringTimeToSecShort(String time) {
        return stringTimeToSec(time);
    }

    // "H:M:S", "M:S" or partly typed text (empty parts count as 0)
    private static int stringTimeToSec(String time) {
        int seconds = 0;
        for (String part : time.split(":", -1)) {
            // Example: "1:02:05" is (1·60+2)·60+5 = 3725. The -1 limit keeps a trailing empty
            // part, so "1:" is 60 and "" is 0. A part that is not a number throws
            // NumberFormatException.
            seconds = seconds * 60 + (part.isEmpty() ? 0 : Integer.parseInt(part));
        }
        return seconds;
    }

    public static double calculatePercent(double value, int percent) {
        // Example: (250.0, 20) gives 50.0.
        return value * percent / 100;
    }

    public static String calculatePercentString(long value, double onePercent) {
        // Locale.ROOT always gives "." as the decimal mark. Example: (37, 0.5) gives "74.0". A
        // zero onePercent gives "Infinity" or "NaN" rather than an exception.
        return String.format(Locale.ROOT, "%.1f", value / onePercent);
    }

    // change per second from start to finish over the duration
    public static double getStepValueForRange(double start, double finish, int duration) {
        // Example: 10 to 20 over 5 seconds gives 2.0 per second. A zero duration gives Infinity or
        // NaN, not an exception.
        return (finish - start) / duration;
    }

    public static String bytesToHex(byte[] bytes) {
        // Example: {0x0A, (byte) 0xFF} gives "0A FF". An empty array gives "".
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    // little-endian word
    public static List<Byte> charToByteList(char value) {
        // Example: 0x1234 gives [0x34, 0x12]. A char is unsigned, so the shift brings in no sign
        // bits.
        return List.of((byte) (value & 0xFF), (byte) (value >> 8));
    }
}
