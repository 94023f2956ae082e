package Enums;

/**
 * The screen an item belongs to. The type number is stored in the item_type column of the user
 * database and orders search results.
 */
public enum ItemType {
    /**
     * The numbers are stored in the database, so a constant must keep its number and a new one
     * needs an unused number.
     */
    Base_Directory(0),
    UserProgram(1),
    FromArchive(2),
    SdDirectory(3),
    UsbDevice(4);

    private final int typeNumber;

    ItemType(int typeNumber) {
        this.typeNumber = typeNumber;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    /**
     * An unknown number gives UserProgram, the column default.
     */
    public static ItemType fromTypeNumber(int typeNumber) {
        for (ItemType itemType : values()) {
            if (itemType.typeNumber == typeNumber) return itemType;
        }
        return UserProgram;
    }
}
