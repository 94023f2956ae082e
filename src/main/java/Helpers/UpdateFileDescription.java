package Helpers;

/**
 * What a "version" file on the update server says: the version string, whether it is newer than
 * the running one, and the status (0 offer the update, 1 download it at once).
 */
public class UpdateFileDescription {
    private boolean newUpdate = false;
    private int status = 0;
    private String versionString = "";

    public UpdateFileDescription() {
    }

    // content: the version on the first line, the status on the second
    static UpdateFileDescription fromVersionFile(String content, int currentVersion) {
        // Any whitespace separates the version from the status. Empty content leaves [""], and
        // parseInt then throws NumberFormatException.
        String[] lines = content.trim().split("\\s+");
        UpdateFileDescription updateFileDescription = new UpdateFileDescription();
        updateFileDescription.versionString = lines[0];
        // Without a second value the status is 0.
        updateFileDescription.status = lines.length > 1 ? Integer.parseInt(lines[1]) : 0;
        // The dots are dropped. Example: "1.2.3" becomes 123, which must be greater than
        // currentVersion written the same way.
        updateFileDescription.newUpdate = Integer.parseInt(lines[0].replace(".", "")) > currentVersion;
        return updateFileDescription;
    }

    public boolean isNewUpdate() {
        return newUpdate;
    }

    public void setNewUpdate(boolean newUpdate) {
        this.newUpdate = newUpdate;
    }

    public int getStatus() {
        return status;
    }

    public String getVersionString() {
        return versionString;
    }
}
