package Converters.ComPortDevice.Models;

/**
 * Head of a device file: in the complex list the next free file number and the item count, in a
 * program file the complex or session id and the program count.
 */
public class FileHead {

    /**
     * A long keeps a four-byte unsigned file number above 2^31 - 1 positive.
     */
    long numLastFile = 0;
    /**
     * A char holds the unsigned u16 count, 0 to 65535.
     */
    char countItems = 0;

    public FileHead() {
    }

    public FileHead(long numLastFile, char countItems) {
        this.numLastFile = numLastFile;
        this.countItems = countItems;
    }

    public long getNumLastFile() {
        return numLastFile;
    }

    public char getCountItems() {
        return countItems;
    }

    public void setCountItems(char countItems) {
        this.countItems = countItems;
    }
}
