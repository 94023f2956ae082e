/*
 * Byte codes for device command types, kept as plain static constants rather than an enum so that
 * a value can go straight into a byte field or a byte array.
 */
package Converters.ComPortDevice.Enums;

public class CommandType {

    public static final byte COMMAND_NO = 0;

    public static final byte CHANNEL_FINISH = 1;
    public static final byte CHANNEL_PAUSE = 2;
    public static final byte CHANNEL_OFF = 3;
    public static final byte CHANNEL1_POSITIVE = 4;
    public static final byte CHANNEL1_NEGATIVE = 5;
    public static final byte CHANNEL1_BIPOLAR = 6;

    public static final byte CHANNEL2_ELECTRODE = 7;
    public static final byte CHANNEL2_MODULATION = 8;

    public static final byte CHANNEL3_INDUCTOR_INTERNAL = 9;
    public static final byte CHANNEL3_INDUCTOR_EXTERNAL = 10;

    public static final byte NOT_DRAW = 12;


}
