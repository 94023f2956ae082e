package Converters.ComPortDevice.Enums;

/**
 * Memory type reported by the device; DONT_KNOW comes first, so it has ordinal 0.
 */
public enum MemoryType {
    DONT_KNOW,
    SD_Card,
    FLASH
}
