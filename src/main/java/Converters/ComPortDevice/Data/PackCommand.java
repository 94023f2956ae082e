package Converters.ComPortDevice.Data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A frame read from the device, laid out like the frames ComPortDataConverter.getByteArrayByCommand
 * builds: the u16 total length at bytes 4-5, the payload from byte 20.
 */
public class PackCommand {

    /**
     * Frame marker at bytes 2-3.
     */
    public static byte[] marker = new byte[]{0x5A, (byte) 0xA5};

    private final byte[] data;

    /**
     * Takes the payload by the length in the header, so the zero padding of the read buffer is
     * left out; a header without a frame length (no reply) throws. A frame longer than the read
     * buffer keeps what was read.
     */
    public PackCommand(byte[] frame) throws Exception {
        // getChar reads bytes 4-5 as an unsigned 16-bit value, so the length is never negative.
        int frameLength = ByteBuffer.wrap(frame, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
        if (frameLength < 20)
            throw new Exception("Wrong frame length " + frameLength);
        // A frame length of 120 gives bytes 20 to 119, which is 100 bytes of payload.
        data = Arrays.copyOfRange(frame, 20, Math.min(frameLength, frame.length));
    }

    public byte[] getData() {
        return data;
    }
}
