/*
 * Lists the file-system kinds, with DONT_KNOW first, at ordinal 0.
 */
package Converters.ComPortDevice.Enums;

public enum FileSystemType {
    DONT_KNOW,
    FAT32,
    exFAT;
}
