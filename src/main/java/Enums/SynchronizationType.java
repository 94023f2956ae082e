/*
 * Byte codes for synchronization modes, starting at 0x10 for none; the names list the channels
 * synchronized together.
 */
package Enums;

public class SynchronizationType {
    public static final byte WITHOUT_SYNCHRONIZATION = 0x10;
    public static final byte SYNCHRONIZATION_1_2_3 = 0x11;
    public static final byte SYNCHRONIZATION_1_2 = 0x12;
    public static final byte SYNCHRONIZATION_1_3 = 0x13;
    public static final byte SYNCHRONIZATION_2_3 = 0x14;
}
