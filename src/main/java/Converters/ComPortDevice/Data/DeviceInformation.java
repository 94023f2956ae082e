/*
 * Holds device properties decoded from the device; they are fixed in the constructor and then only
 * read through getters. The constructor chooses the device name from the signature and maps raw
 * memory and file-system codes onto enum constants.
 */
package Converters.ComPortDevice.Data;

import Converters.ComPortDevice.Enums.DeviceSignature;
import Converters.ComPortDevice.Enums.FileSystemType;
import Converters.ComPortDevice.Enums.MemoryType;

/**
 * Класс, который содержит информацию об устройстве в готовом для использования приложением виде.
 */
public class DeviceInformation {

    final String deviceName;
    final String serialNumber;
    final String userName;
    final float hardVersion;
    final float softVersion;
    final byte signature;
    final MemoryType memoryType;
    final FileSystemType fileSystemType;
    final long sdCardFullSize;
    final long sdCardFreeMemorySize;

    /**
     * Конструктор класса.
     */
    public DeviceInformation(String deviceName, String serialNumber, String userName, float hardVersion, float softVersion, byte signature, byte memoryType, byte fileSystemType, long sdCardFullSize, long sdCardFreeMemorySize) {

        this.serialNumber = serialNumber;
        this.userName = userName;
        this.hardVersion = hardVersion;
        this.softVersion = softVersion;
        this.signature = signature;
        // The name known for the signature wins; only the "NO NAME DEVICE" result falls back to
        // the name passed in.
        String deviceNameTemp = DeviceSignature.getDeviceName(this.signature);
        if (deviceNameTemp.equals("NO NAME DEVICE")) {
            this.deviceName = deviceName;
        } else {
            this.deviceName = deviceNameTemp;
        }
        // A positive code n selects the constant at ordinal n + 1, so code 1 picks ordinal 2. Zero
        // or a negative code gives DONT_KNOW, and a code whose n + 1 is past the last constant
        // throws ArrayIndexOutOfBoundsException.
        if (memoryType > 0) {
            this.memoryType = MemoryType.values()[memoryType + 1];
        } else {
            this.memoryType = MemoryType.DONT_KNOW;
        }
        // The file-system code uses the same n + 1 mapping and the same DONT_KNOW fallback as the
        // memory type.
        if (fileSystemType > 0) {
            this.fileSystemType = FileSystemType.values()[fileSystemType + 1];
        } else {
            this.fileSystemType = FileSystemType.DONT_KNOW;
        }
        this.sdCardFullSize = sdCardFullSize;
        this.sdCardFreeMemorySize = sdCardFreeMemorySize;

    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUserName() {
        return userName;
    }

    public float getHardVersion() {
        return hardVersion;
    }

    public float getSoftVersion() {
        return softVersion;
    }

    public byte getSignature() {
        return signature;
    }

    public MemoryType getMemoryType() {
        return memoryType;
    }

    public FileSystemType getFileSystemType() {
        return fileSystemType;
    }

    public long getSdCardFullSize() {
        return sdCardFullSize;
    }

    public long getSdCardFreeMemorySize() {
        return sdCardFreeMemorySize;
    }
}
