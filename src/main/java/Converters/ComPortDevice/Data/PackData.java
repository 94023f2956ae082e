package Converters.ComPortDevice.Data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 10-byte header of the data part of a frame: u16 payload length, the three command
 * parameters, one reserved byte and the u32 sum of the payload bytes, little-endian.
 */
public class PackData {

    private char bufferLength = 0;
    private byte commandCode = 1;
    private byte dopDt = 0;
    private byte dopDt_2 = 0;
    private int bufferCrc = 0;

    public PackData() {
    }

    public byte[] getBytes() {
        // The parts add up to 2 + 1 + 1 + 1 + 1 + 4 = 10 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        // A char is written as an unsigned u16, so the length can be 0 to 65535.
        byteBuffer.putChar(bufferLength);
        byteBuffer.put(commandCode);
        byteBuffer.put(dopDt);
        byteBuffer.put(dopDt_2);
        // This reserved byte puts the sum at offset 6 and keeps the header at 10 bytes.
        byteBuffer.put((byte) 0);
        byteBuffer.putInt(bufferCrc);
        return byteBuffer.array();
    }

    public void setBufferLength(char bufferLength) {
        this.bufferLength = bufferLength;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public void setDopDt(byte dopDt) {
        this.dopDt = dopDt;
    }

    public void setDopDt_2(byte dopDt_2) {
        this.dopDt_2 = dopDt_2;
    }

    public void setBufferCrc(int bufferCrc) {
        this.bufferCrc = bufferCrc;
    }
}
