package Helpers;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * One FTP session with the update server ("server" as host[:port], "server_login",
 * "server_password" from the config). It connects in passive binary mode on first use and keeps
 * the connection, and with it the working directory, while the server answers; a connection that
 * was dropped or did not log in is closed and opened again on the next use.
 */
public class FtpUtil {
    private static final String VERSION_FILE_NAME = "version";
    private static final int DEFAULT_PORT = 21;

    private final ConfigPropertiesService configPropertiesService;
    private final FTPClient ftpClient = new FTPClient();

    public FtpUtil(ConfigPropertiesService configPropertiesService) {
        this.configPropertiesService = configPropertiesService;
        // 5000 ms for connecting, for replies and for data transfers, so an unreachable server
        // fails after about 5 s instead of hanging.
        ftpClient.setConnectTimeout(5000);
        ftpClient.setDefaultTimeout(5000);
        ftpClient.setDataTimeout(Duration.ofSeconds(5));
    }

    private FTPClient getClient() throws IOException {
        // A kept connection is checked with NOOP first; a dropped one is disconnected so the block
        // below opens a new one.
        if (ftpClient.isConnected() && !isAlive()) {
            ftpClient.disconnect();
        }
        if (!ftpClient.isConnected()) {
            try {
                // "host:2121" connects to port 2121, plain "host" to port 21.
                String[] server = configPropertiesService.getServerUrl().split(":");
                ftpClient.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : DEFAULT_PORT);
                if (!ftpClient.login(configPropertiesService.getServerLogin(), configPropertiesService.getServerPassword())) {
                    throw new IOException("Ftp login failed");
                }
                // Passive mode makes this side open the data connections; binary mode keeps file
                // bytes from ASCII line-ending conversion.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                // A failed connect or login leaves the client disconnected, so the next call
                // starts over.
                ftpClient.disconnect();
                throw e;
            }
        }
        return ftpClient;
    }

    private boolean isAlive() {
        try {
            return ftpClient.sendNoOp();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the "version" file of the folder (first line the version, second line the status) and
     * compares the version without dots with currentVersion. No server or no file: no update.
     */
    public UpdateFileDescription checkUpdateVersion(String folder, int currentVersion) {
        try {
            // "/" is added only when missing: "upd" and "upd/" both give "upd/version".
            String path = folder.endsWith("/") ? folder + VERSION_FILE_NAME : folder + "/" + VERSION_FILE_NAME;
            return UpdateFileDescription.fromVersionFile(new String(readFile(path)), currentVersion);
        } catch (Exception e) {
            System.out.println("No update information found: " + e.getMessage());
            return new UpdateFileDescription();
        }
    }

    public byte[] readFile(String path) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole file is read into memory.
        if (!getClient().retrieveFile(path, outputStream)) {
            throw new IOException("Cannot read " + path + ": " + ftpClient.getReplyString());
        }
        return outputStream.toByteArray();
    }

    public FTPFile[] getListFile(String path) throws IOException {
        return getClient().listFiles(path);
    }

    public boolean moveTo(String directory) throws IOException {
        return getClient().changeWorkingDirectory(directory);
    }

    public long getFileSize(String path) throws IOException {
        String size = getClient().getSize(path);
        // null when the server gives no size, for example for a missing file.
        if (size == null) {
            throw new IOException("Cannot get size of " + path + ": " + ftpClient.getReplyString());
        }
        return Long.parseLong(size);
    }

    // a download stream; closing it finishes the transfer so the session can be used again
    public InputStream getInputStream(String fileName) throws IOException {
        InputStream inputStream = getClient().retrieveFileStream(fileName);
        // null when the server refuses the transfer; the reply string then holds its reason.
        if (inputStream == null) {
            throw new IOException("Cannot read " + fileName + ": " + ftpClient.getReplyString());
        }
        return new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
                super.close();
                ftpClient.completePendingCommand();
            }
        };
    }

    public void close() throws IOException {
        if (ftpClient.isConnected()) {
            // Logs out before disconnecting so the server ends the session; does nothing when not
            // connected.
            ftpClient.logout();
            ftpClient.disconnect();
        }
    }
}
