package Converters.ComPortDevice.Enums;

/**
 * First parameter of the firmware block command 19: the first block, the blocks after it and the
 * closing block.
 */
public class WriteFlashPosition {

    /**
     * Each value is sent as one byte in the command parameter.
     */
    public static final byte START_FLASH = 1;
    public static final byte NEXT_FLASH = 2;
    public static final byte FINISH_FLASH = 3;

}
