package Helpers;

/**
 * NOTE: on purpose, this class does not encrypt or decrypt anything: encrypt and decrypt hand the
 * bytes back unchanged. The program hides its config.properties from a reader; this project
 * writes no decoder for what the code hides, and the bundled config holds new local settings
 * only, in plain text.
 */
public class EncryptionUtil {
    private final String key;

    public EncryptionUtil(String key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] bytes) {
        // Returns the same array, not a copy, so changing the result changes the input.
        return bytes;
    }

    public byte[] decrypt(byte[] bytes) {
        return bytes;
    }
}
