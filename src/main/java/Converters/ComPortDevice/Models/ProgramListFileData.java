package Converters.ComPortDevice.Models;

import Converters.ComPortDevice.Enums.Languages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Older program list file: the same 23-byte head as the Sweeper file, then the items back to back.
 * Each item keeps countFreq steps of 12 bytes at its freqOffset: u32 start x100, u32 finish x100
 * and u32 duration in ms, little-endian.
 */
public class ProgramListFileData {

    /**
     * 0x17 is 23 bytes: size 4, signature 2, info 11, last file number 4, item count 2.
     */
    public static byte ProgramFileHeadSize = 0x17;

    List<ProgramItemBody> items = new ArrayList<>();

    public ProgramListFileData(byte[] bytes, int nameArrayLength) {
        // The item count is the last two bytes of the 23-byte head, at offsets 21-22.
        char countItems = ByteBuffer.wrap(bytes, 21, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
        int itemBlockStartPosition = ProgramFileHeadSize;
        for (int itemCount = 0; itemCount < countItems; itemCount++) {
            // Only the fixed part of the item is copied. Names and steps are read from the whole
            // buffer at offsets from the item start.
            ProgramItemBody itemBody = new ProgramItemBody(Arrays.copyOfRange(bytes, itemBlockStartPosition, itemBlockStartPosition + ComplexItemBody.getMainItemSize(nameArrayLength)), nameArrayLength);
            for (int i = 0; i < itemBody.names.length; i++) {
                // An offset of 0 marks a missing name, which becomes an empty string.
                if (itemBody.getNamesOffsets()[i] == 0) {
                    itemBody.names[i] = "";
                } else {
                    itemBody.names[i] = Languages.readName(bytes, itemBlockStartPosition + itemBody.getNamesOffsets()[i]);
                }
            }
            // Each step takes 12 bytes, so five steps take 60.
            ByteBuffer frequencyBuffer = ByteBuffer.wrap(bytes, itemBlockStartPosition + itemBody.getFreqOffset(), itemBody.getCountFreq() * 12).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < itemBody.getCountFreq(); i++) {
                // The mask reads the value as an unsigned u32; 150000 becomes 1500.00 Hz.
                double startValue = (frequencyBuffer.getInt() & 0xFFFFFFFFL) / 100d;
                double finishValue = (frequencyBuffer.getInt() & 0xFFFFFFFFL) / 100d;
                itemBody.frequencyItemDataList.add(new FrequencyItemData(startValue, finishValue, frequencyBuffer.getInt()));
            }
            items.add(itemBody);
            // The next item starts after this item's full size, not just after its fixed part.
            itemBlockStartPosition += itemBody.getSize();
        }
    }

    public List<ProgramItemBody> getItems() {
        return items;
    }
}
