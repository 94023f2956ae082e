package Enums;

/**
 * The company the program is built for: its display name, the file name part of its main
 * database (LifeCommanderDb_<fileName>.db), its logos and the key of its config file.
 */
public enum CompanyType {
    EnsoElectronics("Enso Electronics", "Enso", "/assets/images/enso_logo.png", "/assets/images/enso_lf_logo.png"),
    OlviaNova("Olvia Inf", "Olvia", "/assets/images/olvia_logo.png", "/assets/images/olvia_lf_logo.png");

    private final String name;
    private final String fileName;
    private final String logoPath;
    private final String lfLogoPath;

    CompanyType(String name, String fileName, String logoPath, String lfLogoPath) {
        this.name = name;
        this.fileName = fileName;
        this.logoPath = logoPath;
        this.lfLogoPath = lfLogoPath;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getLfLogoPath() {
        return lfLogoPath;
    }

    // key of the company's config file (see EncryptionUtil)
    public String getKey() {
        // Same value as fileName, so changing fileName changes both the database file name and the
        // config key.
        return fileName;
    }
}
