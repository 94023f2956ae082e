/*
 * Holds the application configuration, read from an encrypted config.properties file in a resource
 * folder and decrypted with the company's key. The constructor exports the bundled file if it is
 * missing, then decrypts and loads it. If the stored config_version differs from
 * getApplicationVersion, it deletes the file and exports it again. Getters return either property
 * values or fixed constants. setCurrentLocale and setDeviceType change one property, then
 * saveChanges re-encrypts and rewrites the whole file.
 */
package Helpers;

import Enums.CompanyType;
import Enums.DeviceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

public class ConfigPropertiesService {
    /**
     * This is replaced on reload. If loading fails, it is empty, and every property getter returns
     * null.
     */
    Properties properties;
    final String configFileName = "config.properties";
    final String resourceFileAbsolutePath;
    final CompanyType company;
    final EncryptionUtil encryptionUtil;

    public ConfigPropertiesService(CompanyType companyType, Path resourceFolderPath) {
        company = companyType;
        // This must be built before loadProperties runs, because loading decrypts with it.
        encryptionUtil = new EncryptionUtil(this.company.getKey());
        resourceFileAbsolutePath = resourceFolderPath + File.separator + configFileName;
        File resourceFile = new File(resourceFileAbsolutePath);
        if (!resourceFile.exists()) {
            try {
                StaticHelpers.ExportResource(configFileName, resourceFolderPath, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Resource file path is " + resourceFileAbsolutePath);
        properties = this.loadProperties(resourceFileAbsolutePath);
        if (getConfigVersion() == null || getConfigVersion().isEmpty() || !getConfigVersion().equals(getApplicationVersion())) {
            resourceFile.delete();
            try {
                StaticHelpers.ExportResource(configFileName, resourceFolderPath, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            properties = this.loadProperties(resourceFileAbsolutePath);
        }

    }

    // load config properties
    private Properties loadProperties(String propertiesPath) {
        // Reads the whole file, decrypts it and parses the result as properties. Any exception is
        // printed, and the returned Properties keeps whatever loaded before the failure, possibly
        // nothing.
        long startTime = System.currentTimeMillis();
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(propertiesPath);

            byte decodedConfig[] = encryptionUtil.decrypt(inputStream.readAllBytes());
            properties.load(new ByteArrayInputStream(decodedConfig));
            System.out.println("Config file loading time is " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public String getCompanyLogoPath() {
        return company.getLogoPath();
    }

    public String getCompanyAppLogoPath() {
        return company.getLfLogoPath();
    }

    public CompanyType getCompany() {
        return company;
    }

    public String getCopyrightString() {
        return String.format("Copyright %s 2022", getCompanyName());
    }

    public String getConfigVersion() {
        return properties.getProperty("config_version");
    }

    public String getCompanyName() {
        return company.getName();
    }


    public String getCompanyNamePath() {
        // Lowercases the name and turns spaces into underscores, so "Blue Sky" becomes "blue_sky".
        return company.getName().toLowerCase().replace(" ", "_");
    }

    public String getApplicationName() {
        return properties.getProperty("application_name");
    }

    public String getEmailAddress() {
        return properties.getProperty("email_address");
    }

    public String getEmailPassword() {
        return properties.getProperty("email_password");
    }

    public String getDeviceType() {
        return properties.getProperty("device_type");
    }

    public String getApplicationVersion() {
        return "1.0.0.1";
    }

    public int getApplicationVersionInteger() {
        return Integer.parseInt(getApplicationVersion().replace(".", ""));
    }

    public String getBitType() {
        return "64 bit";
    }

    public int getMainDataBaseVersion() {
        return 6;
    }

    public int getUserDataBaseVersion() {
        return 0;
    }

    public String getCurrentLocale() {
        return properties.getProperty("current_language");
    }

    public String getServerUrl() {
        return properties.getProperty("server");
    }

    public String getServerLogin() {
        return properties.getProperty("server_login");
    }


    public String getServerPassword() {
        return properties.getProperty("server_password");
    }

    public String getServerUrl(String company) {
        // Per-company keys are built by suffixing, so company "x" reads "server_x". A missing key
        // returns null.
        return properties.getProperty("server_" + company);
    }

    public String getServerLogin(String company) {
        return properties.getProperty("server_login_" + company);
    }


    public String getServerPassword(String company) {
        return properties.getProperty("server_password_" + company);
    }

    public String getSoftwareUpdateUrl() {
        return properties.getProperty("soft_update_url");
    }

    public String getFirmwareUpdateUrl() {
        return properties.getProperty("firmware_update_path");
    }

    public String getBootLoaderUpdatePath() {
        return properties.getProperty("bootloader_update_path");
    }

    public String getEmail() {
        return properties.getProperty("email");
    }

    public String getEmailServer() {
        return properties.getProperty("email_server");
    }

    public String getEmailPort() {
        return properties.getProperty("email_port");
    }

    public String getApplicationType() {
        return properties.getProperty("application_type");
    }

    public void setCurrentLocale(Locale locale) {
        properties.setProperty("current_language", locale.toString());
        System.out.println("New locale is " + locale.toString());
        saveChanges();
    }

    public void setDeviceType(DeviceType deviceType) {
        properties.setProperty("device_type", deviceType.name());
        saveChanges();
    }

    // save changed properties for config
    private void saveChanges() {
        // Each save rewrites the whole file with every current property, not only the changed one.
        FileOutputStream out = null;
        try {
            System.out.println("Resource file path:" + resourceFileAbsolutePath);
            out = new FileOutputStream(resourceFileAbsolutePath);
            // getBytes() uses the platform default charset. propertiesToString escapes every
            // character outside ASCII, so the text stays ASCII.
            out.write(encryptionUtil.encrypt(propertiesToString().getBytes()));
            System.out.println("Properties has updated");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Property updating exception: " + e.getMessage());
        }
    }

    // converting config properties in String
    private String propertiesToString() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The empty comment still writes a comment line and a timestamp line, which load
            // ignores. Stored to a stream, every character outside ASCII is written escaped.
            properties.store(outputStream, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stored text is ASCII, so decoding it as ISO-8859-1 maps each byte to the same
        // character.
        return outputStream.toString(StandardCharsets.ISO_8859_1);
    }


}
