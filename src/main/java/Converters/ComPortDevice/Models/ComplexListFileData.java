/*
 * Parses and rebuilds a list file of complex entries. The file is a six-byte header (last file
 * number, then entry count) followed by the entries back to back. Each entry's start is found by
 * adding the size fields of the entries before it. Each non-zero name offset is relative to the
 * start of its own entry. getBytes writes the header and then each entry's own bytes, so a written
 * file reads back correctly only if every size field equals its entry's serialized length.
 */
package Converters.ComPortDevice.Models;

import Converters.ComPortDevice.Enums.Languages;

import Helpers.JavaBinConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComplexListFileData {

    /**
     * Reads the header, then parses exactly countItems entries, filling their names from the same
     * byte array.
     */
    public ComplexListFileData(byte[] bytes, int nameArrayLength) {

        char itemCount = 0;
        long numLastFile = 0;
        char countItems = 0;

        // Both header values are little-endian. The count is unsigned because it is read as a
        // char.
        numLastFile = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        countItems = ByteBuffer.wrap(bytes, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
        fileHead = new FileHead(numLastFile, countItems);


        long previousItemSize = 0;
        int itemBlockStartPosition = 0;

        ComplexItemBody complexItemBody;
        System.out.println("bytes array size " + bytes.length);
        for (itemCount = 0; itemCount < countItems; itemCount++) {
            // The first entry starts at byte 6. If its size field is 60, the second starts at 66.
            itemBlockStartPosition = (int) (6 + previousItemSize);
            System.out.println("item block position" + itemBlockStartPosition);
            // Only the header part of the entry is copied. The names are read from the full array
            // below.
            complexItemBody = new ComplexItemBody(Arrays.copyOfRange(bytes, itemBlockStartPosition, itemBlockStartPosition + ComplexItemBody.getMainItemSize(nameArrayLength)), nameArrayLength);

            // name offsets are relative to the start of the item block
            for (int i = 0; i < complexItemBody.names.length; i++) {
                if (complexItemBody.getNamesOffsets()[i] == 0) {

                    // An offset of 0 marks an absent name, stored as the empty string so that
                    // getBytes and checkNamesOffsets can handle it.
                    complexItemBody.names[i] = "";

                } else {
                    // The relative offset is turned into an absolute position within the whole
                    // file.
                    complexItemBody.names[i] = Languages.readName(bytes, complexItemBody.getNamesOffsets()[i] + itemBlockStartPosition);
                }
                System.out.println(complexItemBody.names[i]);
            }


            items.add(complexItemBody);
            previousItemSize += complexItemBody.getSize();
        }

    }

    /**
     * Field initializers run before the constructor body, so items exists when parsing adds to it,
     * and fileHead is then replaced by the parsed header.
     */
    FileHead fileHead = new FileHead();
    List<ComplexItemBody> items = new ArrayList<>();

    public ComplexListFileData() {

    }

    public FileHead getFileHead() {
        return fileHead;
    }

    /**
     * Copies the two values into the held header instead of keeping the caller's object.
     */
    public void setFileHead(FileHead fileHead) {
        this.fileHead.numLastFile = fileHead.getNumLastFile();
        this.fileHead.countItems = fileHead.getCountItems();
    }

    public List<ComplexItemBody> getItems() {
        return items;
    }

    public byte[] getBytes() {

        List<Byte> byteList = new ArrayList<>();

        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(fileHead.numLastFile));
        // The count written comes from the header, not from items.size(), so the caller must keep
        // the two in step.
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(fileHead.countItems));

        for (ComplexItemBody complexItemBody : items) {
            JavaBinConverter.addByteArrayToList(byteList, complexItemBody.getBytes());
        }


        return JavaBinConverter.byteListToArray(byteList);
    }

}
