/*
 * Stores the three channel offsets and writes them after the fixed marker as 2+4+4+4 = 14 bytes.
 * Offsets start at 0, the value for an absent channel, so only channels given an offset are
 * present.
 */
package Converters.ComPortDevice.Models.Sweeper_CT;

import Helpers.JavaBinConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The 14-byte head of a program's channel lists: u16 marker, then the u32 offsets of channels 1-3
 * counted from the start of this head (0 = no such channel).
 */
public class FrequencyListHeadData {

    /**
     * A constant rather than a field, so every head written starts with the same two bytes.
     */
    public static final char FreqMarker = 0x1357;

    /**
     * A long is used because an unsigned 32-bit offset can exceed the range of int.
     */
    long channel1_offset = 0;
    long channel2_offset = 0;
    long channel3_offset = 0;

    public byte[] getBytes() {
        List<Byte> byteList = new ArrayList<>();
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(FreqMarker));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(channel1_offset));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(channel2_offset));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(channel3_offset));
        return JavaBinConverter.byteListToArray(byteList);
    }

    public long getChannel1_offset() {
        return channel1_offset;
    }

    public void setChannel1_offset(long channel1_offset) {
        this.channel1_offset = channel1_offset;
    }

    public long getChannel2_offset() {
        return channel2_offset;
    }

    public void setChannel2_offset(long channel2_offset) {
        this.channel2_offset = channel2_offset;
    }

    public void setChannel3_offset(long channel3_offset) {
        this.channel3_offset = channel3_offset;
    }
}
