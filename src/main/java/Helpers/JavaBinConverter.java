package Helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Little-endian conversions between numbers, strings and bytes for the device file formats.
 */
public final class JavaBinConverter {

    private JavaBinConverter() {
    }

    public static void addByteArrayToList(List<Byte> list, byte[] array) {
        for (byte b : array) {
            list.add(b);
        }
    }

    public static byte[] byteListToArray(List<Byte> list) {
        byte[] array = new byte[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element fails on unboxing.
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Two bytes, low byte first: 0x1357 gives 57 13.
     */
    public static byte[] fromCharToBytes(char value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putChar(value).array();
    }

    /**
     * The low 32 bits of the value, low byte first.
     */
    public static byte[] fromUnsignedIntToBytes(long value) {
        // 4294967295 gives FF FF FF FF; 4294967296 keeps only its low 32 bits and gives 00 00 00
        // 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    /**
     * UTF-8 bytes of the string followed by one zero byte.
     */
    public static byte[] stringToBytesWithZero(String value) {
        byte[] stringBytes = value.getBytes(StandardCharsets.UTF_8);
        // A new array is zero-filled, so the final byte is already the terminating 0.
        byte[] bytes = new byte[stringBytes.length + 1];
        System.arraycopy(stringBytes, 0, bytes, 0, stringBytes.length);
        return bytes;
    }

    /**
     * Four little-endian bytes read as an unsigned value from 0 to 2^32 - 1.
     */
    public static long toUnsignedInt(byte[] bytes) {
        // FF FF FF FF gives 4294967295, not -1. Only the first four bytes are read, and fewer than
        // four throw.
        return ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }
}
