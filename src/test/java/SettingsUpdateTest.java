/*
 * Tests the Settings scene and the update code against real resources. The language box is driven
 * through its selection model and config.properties is read back from disk. An Apache FtpServer
 * runs in process on the host, port, login and password from the application's config, so FtpUtil
 * reaches it unchanged. The update test serves a version file and a jar from a temporary folder,
 * restarts the server to break a kept connection, checks newer, equal and absent versions, and
 * downloads the jar. Last, a plain ServerSocket that never answers checks that update checks still
 * end within a time limit.
 */
import Controllers.MainController;

import Helpers.AppLoaderServerService;
import Helpers.ConfigPropertiesService;
import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.LocaleLanguage;
import Helpers.StaticHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;
import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8: the Settings language box relabels bound texts and stores current_language; the update
 * check against an FTP server (here an in-process Apache FtpServer on the config's address) tells
 * a newer version from an equal one and from no server, and recovers from a dropped or silent
 * connection; the download writes the .update file.
 */
class SettingsUpdateTest {
    /**
     * Returned by RunningProgram.start and shared by both tests.
     */
    private static MainController mainController;

    /**
     * JUnit gives each test a fresh folder and removes it afterwards; here it is the FTP user's
     * home directory.
     */
    @TempDir
    Path ftpRoot;

    @BeforeAll
    static void start() throws Exception {
        mainController = RunningProgram.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    void languageBoxRelabelsAndStoresTheLanguage() throws Exception {
        Parent settings = RunningProgram.onFx(() -> {
            // Switches the center to Settings and returns that center to the test thread.
            mainController.setSettingSceneParent();
            // as the next pulse would: the combo box's skin turns a new value into its action
            mainController.getMainScene().getCenter().applyCss();
            return (Parent) mainController.getMainScene().getCenter();
        });
        // Looked up once; the same nodes are used for both language changes.
        ComboBox<LocaleLanguage> languageBox = (ComboBox<LocaleLanguage>) settings.lookup("#language_combo_box");
        Button updateButton = (Button) settings.lookup(".check_update_button");
        // The current locale is kept so that the test can switch back before it asserts anything.
        Locale before = I18N.getLocale();
        String englishText = updateButton.getText();
        // the box shows the current language
        assertEquals(new LocaleLanguage(before), languageBox.getValue());
        RunningProgram.onFx(() -> {
            // Selecting a new LocaleLanguage relies on its equality with the box's item, as the
            // assertion above does.
            languageBox.getSelectionModel().select(new LocaleLanguage(new Locale("uk", "Ua")));
            return null;
        });
        String ukrainianText = updateButton.getText();
        // Read while Ukrainian is still selected, before the language is switched back.
        String config = Files.readString(new File(Main.getDataFolderPath(), "config.properties").toPath());
        RunningProgram.onFx(() -> {
            languageBox.getSelectionModel().select(new LocaleLanguage(before));
            return null;
        });

        assertNotEquals(englishText, ukrainianText);
        assertEquals(I18N.get("update_software", true), englishText);
        // Locale keeps language uk and uppercases country Ua to UA, so toString gives uk_UA.
        assertTrue(config.contains("current_language=uk_UA"), config);
    }

    @Test
    void updateCheckAndDownloadAgainstTheServer() throws Exception {
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        // substring(1) drops the URL's first character; when that is a leading slash, resolve
        // treats the rest as relative to ftpRoot instead of as an absolute path.
        Path updateFolder = Files.createDirectories(ftpRoot.resolve(config.getSoftwareUpdateUrl().substring(1)));
        byte[] jarBytes = "served jar bytes".getBytes();
        Files.write(updateFolder.resolve("LifeCommander4.jar"), jarBytes);
        FtpServer server = startFtpServer(config, ftpRoot);
        String folder = StaticHelpers.getUpdateSoftwareServerURL();
        int version = config.getApplicationVersionInteger();
        try {
            // With this version file the first check reports a newer version, and a fresh FtpUtil
            // reports status 1.
            Files.writeString(updateFolder.resolve("version"), "1.0.0.2\n1\n");
            FtpUtil keptFtpUtil = new FtpUtil(config);
            assertTrue(keptFtpUtil.checkUpdateVersion(folder, version).isNewUpdate());
            // a restart drops the kept connection; the next check connects again
            server.stop();
            server = startFtpServer(config, ftpRoot);
            assertTrue(keptFtpUtil.checkUpdateVersion(folder, version).isNewUpdate());
            assertEquals(1, new FtpUtil(config).checkUpdateVersion(folder, version).getStatus());
            // The served version now equals the application's own, so the check reports no update.
            Files.writeString(updateFolder.resolve("version"), config.getApplicationVersion() + "\n0\n");
            assertFalse(new FtpUtil(config).checkUpdateVersion(folder, version).isNewUpdate());

            File updateFile = new File(StaticHelpers.getApplicationDirectory(), "LifeCommander4.jar.update");
            // Downloads the served jar into the application directory under a .update name; the
            // bytes must match what the server holds.
            assertTrue(new AppLoaderServerService(mainController, new FtpUtil(config)).startLoadUpdate());
            assertArrayEquals(jarBytes, Files.readAllBytes(updateFile.toPath()));
            updateFile.delete();
        } finally {
            server.stop();
        }
        // The server is stopped here, so a check with no server reports no update.
        assertFalse(new FtpUtil(config).checkUpdateVersion(folder, version).isNewUpdate());

        // a server that accepts and never answers: each check ends with no update
        String[] address = config.getServerUrl().split(":");
        // Bound to the config's host and port with a backlog of 50, the socket lets connections
        // complete but never sends a reply.
        try (ServerSocket silentServer = new ServerSocket(Integer.parseInt(address[1]), 50, InetAddress.getByName(address[0]))) {
            FtpUtil ftpUtil = new FtpUtil(config);
            // Preemptive timeout runs the checks in another thread and fails after 30 seconds; the
            // second call shows that a check after a stalled one also returns.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                assertFalse(ftpUtil.checkUpdateVersion(folder, version).isNewUpdate());
                assertFalse(ftpUtil.checkUpdateVersion(folder, version).isNewUpdate());
            });
        }
    }

    /**
     * One listener on the config's host:port and one user with the config's login and password,
     * whose home is ftpRoot. The caller stops the returned server.
     */
    static FtpServer startFtpServer(ConfigPropertiesService config, Path ftpRoot) throws Exception {
        String[] address = config.getServerUrl().split(":");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(address[0]);
        listenerFactory.setPort(Integer.parseInt(address[1]));
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(config.getServerLogin());
        user.setPassword(config.getServerPassword());
        user.setHomeDirectory(ftpRoot.toString());
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
