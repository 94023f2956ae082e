/*
 * Holds one complex entry as a fixed little-endian header followed by its names, and converts
 * between this and bytes. The header is 18 bytes of scalar fields plus a two-byte offset for each
 * name. The byte constructor reads only the header and leaves names null. ComplexListFileData then
 * fills the names from the offsets. When building an entry, set the names, then call
 * checkNamesOffsets before getBytes so that the offsets match the order in which getBytes writes
 * the names.
 */
package Converters.ComPortDevice.Models;

import Helpers.JavaBinConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ComplexItemBody {
    /**
     * Byte position of the first name offset: the scalar fields take bytes 0–17.
     */
    public static final char FirstNamesOffset = 18;
    /**
     * Read back by ComplexListFileData to find where the next entry starts, so it is the entry's
     * length in bytes.
     */
    protected long size = 0;
    long numberFile = 0;
    byte modeSave = 0;
    long fullTime = 0;
    char countFreq = 0;
    byte generatorType = 3;
    char freqOffset = 0;
    /**
     * The no-argument constructor keeps these 15-entry defaults. The other constructor and
     * setNameArrayLength replace them.
     */
    char[] namesOffsets = new char[15];
    String[] names = new String[15];


    /**
     * Needs at least getMainItemSize(nameArrayLength) bytes. All names stay null after this
     * constructor.
     */
    public ComplexItemBody(byte[] bytes, int nameArrayLength) {
        namesOffsets = new char[nameArrayLength];
        names = new String[nameArrayLength];

        // getInt is signed, so a stored value of 2^31 or more arrives here as a negative long.
        size = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        numberFile = ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        modeSave = bytes[8];
        fullTime = ByteBuffer.wrap(bytes, 9, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        countFreq = ByteBuffer.wrap(bytes, 13, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
        generatorType = bytes[15];
        freqOffset = ByteBuffer.wrap(bytes, 16, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();

        // Offset i is read from byte 18 + 2i. For example, the third offset sits at bytes 22–23.
        for (byte i = 0; i < namesOffsets.length; i++) {
            namesOffsets[i] = ByteBuffer.wrap(bytes, FirstNamesOffset + i * 2, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
        }


    }


    /**
     * Writes the header in the same field order the constructor reads, then the names. Every entry
     * of names must be non-null, or equals throws.
     */
    public byte[] getBytes() {

        List<Byte> byteList = new ArrayList<>();

        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(size));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(numberFile));

        byteList.add(modeSave);
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(fullTime));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(countFreq));
        byteList.add(generatorType);
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(freqOffset));


        for (char nOffset : namesOffsets) {
            JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(nOffset));
        }
        // non-empty names follow the header as zero-terminated strings
        for (String name : names) {
            // Empty names take no bytes, matching the zero offset that checkNamesOffsets gives
            // them.
            if (!name.equals("")) {
                JavaBinConverter.addByteArrayToList(byteList, name.getBytes(StandardCharsets.UTF_8));
                byteList.add((byte) 0);
            }

        }


        return JavaBinConverter.byteListToArray(byteList);
    }

    public ComplexItemBody() {

    }

    /**
     * Rebuilds every offset from the current names. Example with 15 names: the header is 48 bytes,
     * so name "ab" (2 UTF-8 bytes) gets offset 48, and the next non-empty name gets 51 because of
     * the terminating zero. The size field is not changed here.
     */
    public void checkNamesOffsets() {
        char currentNameOffset = (char) getMainItemSize(names.length);
        namesOffsets = new char[names.length];

        for (int i = 0; i < names.length; i++) {
            String currentName = names[i];

            if (!currentName.isEmpty()) {
                namesOffsets[i] = currentNameOffset;
                int currentNameLength = currentName.getBytes(StandardCharsets.UTF_8).length;
                // Offsets are chars, so a total beyond 65535 wraps around.
                currentNameOffset = (char) (currentNameOffset + currentNameLength + 1);
            } else {
                namesOffsets[i] = 0;
            }


        }
    }

    /**
     * Discards current names and offsets. The new arrays hold nulls and zeros until they are
     * filled.
     */
    public void setNameArrayLength(int size) {
        names = new String[size];
        namesOffsets = new char[size];

    }

    /**
     * Header length in bytes: 18 + 2 per name, for example 18 + 2 × 15 = 48.
     */
    public static int getMainItemSize(int nameArraySize) {
        return FirstNamesOffset + nameArraySize * 2;
    }

    public long getSize() {
        return size;
    }

    public long getNumberFile() {
        return numberFile;
    }

    public byte getModeSave() {
        return modeSave;
    }

    public long getFullTime() {
        return fullTime;
    }

    public char getCountFreq() {
        return countFreq;
    }

    public char getFreqOffset() {
        return freqOffset;
    }

    public char[] getNamesOffsets() {
        return namesOffsets;
    }

    public String[] getNames() {
        return names;
    }

    public static char getFirstNamesOffset() {
        return FirstNamesOffset;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setNumberFile(long numberFile) {
        this.numberFile = numberFile;
    }

    public void setModeSave(byte modeSave) {
        this.modeSave = modeSave;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public void setCountFreq(char countFreq) {
        this.countFreq = countFreq;
    }

    public void setFreqOffset(char freqOffset) {
        this.freqOffset = freqOffset;
    }

    public void setNamesOffsets(char[] namesOffsets) {
        this.namesOffsets = namesOffsets;
    }

    public void setNames(String[] names) {
        this.names = names;
    }


    public byte getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(byte generatorType) {
        this.generatorType = generatorType;
    }
}
