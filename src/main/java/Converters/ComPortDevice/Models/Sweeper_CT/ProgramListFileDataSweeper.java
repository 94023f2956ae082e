/*
 * Reads and writes a Sweeper program-list file: a 23-byte file head followed by program items.
 * Each item is parsed into a ProgramItemBodySweeper with its names and per-channel command lists.
 * The byte constructor walks the buffer item by item, using each item's stored size to find the
 * next one. getBytes writes the head fields back in the same order, followed by each item's own
 * bytes.
 */
package Converters.ComPortDevice.Models.Sweeper_CT;

import Converters.ComPortDevice.Enums.CommandType;
import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Models.ComplexItemBody;
import Converters.ComPortDevice.Models.FileHead;
import Converters.ComPortDevice.Models.InfoSave;

import Helpers.JavaBinConverter;
import Helpers.StaticHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramListFileDataSweeper {
    FileHead fileHead = new FileHead();
    long fullSize = 0;
    /**
     * The constructor overwrites these two signature bytes from buffer bytes 4 and 5.
     */
    byte[] signatureArray = new byte[]{0x31, 0x31};
    InfoSave infoSave = new InfoSave();
    List<ProgramItemBodySweeper> items = new ArrayList<>();

    /**
     * 23 bytes in all: 4 for size, 2 for signature, 11 info-save bytes at offsets 6 to 16, 4 for
     * the last-file number and 2 for the item count. Items start right after.
     */
    public static byte ProgramFileHeadSize = 0x17;

    public ProgramListFileDataSweeper() {
    }

    /**
     * All multi-byte fields are little-endian. The device name picks the name-array length, 20 for
     * SWEEPER_CT_3 and 15 otherwise, and decides whether channel 3 is read.
     */
    public ProgramListFileDataSweeper(byte[] buffer, String deviceName, int fwVersion) {

        char itemCount = 0;
        System.out.println("Device name - " + deviceName + "  Fw version - " + fwVersion + " Buffer size - " + buffer.length);
        try{

            fullSize = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            signatureArray[0] = buffer[4];
            signatureArray[1] = buffer[5];

            infoSave.setTypeMode(buffer[6]);
            infoSave.setTypeCatalog(buffer[7]);
            infoSave.setTypePrg(buffer[8]);
            infoSave.setFullTime(ByteBuffer.wrap(buffer, 9, 2).order(ByteOrder.LITTLE_ENDIAN).getChar());
            infoSave.setTimePol(buffer[11]);
            infoSave.setTimeFreqSw(buffer[12]);
            infoSave.setRes1(ByteBuffer.wrap(buffer, 13, 2).order(ByteOrder.LITTLE_ENDIAN).getChar());
            infoSave.setRes2(ByteBuffer.wrap(buffer, 15, 2).order(ByteOrder.LITTLE_ENDIAN).getChar());

            long numLastFile = ByteBuffer.wrap(buffer, 17, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            char countItems = ByteBuffer.wrap(buffer, 21, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();

            fileHead = new FileHead(numLastFile, countItems);

            int startPosition = ProgramFileHeadSize;
            long previousItemSize = 0;

            int itemBlockStartPosition = 0;
            int nameArrayLength = 15;

            if(deviceName.equals("SWEEPER_CT_3")){
                nameArrayLength = 20;
            }


            // Items lie back to back, so item k starts at 23 plus the sizes that getSize reports
            // for all earlier items.
            for(; itemCount < countItems; itemCount++){


                itemBlockStartPosition = (int) (startPosition + previousItemSize);

                byte[] newItemBytes = Arrays.copyOfRange(buffer, itemBlockStartPosition, itemBlockStartPosition + ComplexItemBody.getMainItemSize(nameArrayLength));
                ProgramItemBodySweeper newItemBody = new ProgramItemBodySweeper(newItemBytes, nameArrayLength);
                // A name offset of 0 gives an empty name; other offsets are relative to the item
                // start.
                for(int k = 0; k < newItemBody.getNames().length; k++){
                    if(newItemBody.getNamesOffsets()[k] == 0){
                        newItemBody.getNames()[k] = "";
                    }else{
                        newItemBody.getNames()[k] = Languages.readName(buffer, itemBlockStartPosition + newItemBody.getNamesOffsets()[k]);
                    }
                    System.out.println(newItemBody.getNames()[k]);
                }



                // Найдем по offset'у массив frequency marker

                int offset = itemBlockStartPosition + newItemBody.getFreqOffset();

                // The frequency head is a 2-byte marker followed by three 4-byte channel offsets.
                // The offsets are only tested for being above zero, and channels are read one
                // after another right behind the head.
                char freqMarker = ByteBuffer.wrap(buffer, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
                System.out.println("Frequency marker is " + freqMarker);

                offset += 2;

                long channel1_offset = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                offset += 4;

                long channel2_offset = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                offset += 4;

                long channel3_offset = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                offset += 4;

                // Each present channel first skips its 2-byte marker. The cursor then moves past
                // the commands and the 12-byte terminator, so 3 commands advance it 48 bytes.
                if(channel1_offset > 0){
                    offset += 2;
                    List<CommandItemData> commandItemDataList = fillCommandList(buffer, offset);
                    newItemBody.channel1CommandsList.addAll(commandItemDataList);
                    offset += (commandItemDataList.size() + 1) * 12;
                }

                if(channel2_offset > 0){
                    offset += 2;
                    List<CommandItemData> commandItemDataList = fillCommandList(buffer, offset);
                    newItemBody.channel2CommandsList.addAll(commandItemDataList);
                    offset += (commandItemDataList.size() + 1) * 12;
                }

                // Only SWEEPER_CT_3 reads channel 3; for other devices that list stays empty.
                if(deviceName.equals("SWEEPER_CT_3")){
                    if(channel3_offset > 0){
                        offset += 2;
                        List<CommandItemData> commandItemDataList = fillCommandList(buffer, offset);
                        newItemBody.channel3CommandsList.addAll(commandItemDataList);
                        offset += (commandItemDataList.size() + 1) * 12;
                    }
                }


                items.add(newItemBody);
                previousItemSize += newItemBody.getSize();

            }


        }catch (Exception e){
            // Any failure, such as a read past the end of a short buffer, ends parsing. Items
            // already added stay in the list, and the logged count shows where parsing stopped.
            System.out.println("Item count - " + (int) itemCount +" message: " + e.getMessage());
        }


    }

    /**
     * Reads consecutive 12-byte commands until a block has no byte above zero or decodes to
     * COMMAND_NO. The ending block is never added, which is why callers skip one extra 12 bytes.
     * Arrays.copyOfRange pads with zeros past the buffer end, so a block cut off by the end stops
     * the loop.
     */
    private List<CommandItemData> fillCommandList(byte[] buffer, int offset){
        List<CommandItemData> commandItemDataList = new ArrayList<>();

        boolean checkFlag = false;

        while (!checkFlag){
            byte[] newCommandArray = Arrays.copyOfRange(buffer, offset, offset + 12);

            boolean checkBytesArray = false;
            for(byte i: newCommandArray){
                if(i > 0){
                    checkBytesArray = true;
                    break;
                }
            }

            if(checkBytesArray){
                CommandItemData commandItemData = new CommandItemData(newCommandArray);
                if(commandItemData.getCommandType() == CommandType.COMMAND_NO){
                    return commandItemDataList;
                }

                commandItemDataList.add(commandItemData);
            }else{
                checkFlag = true;
            }



            offset += 12;
        }

        return commandItemDataList;
    }


    /**
     * Writes the head in the order the constructor reads it, then each item's bytes. fullSize and
     * the file head's item count are written as stored, so callers must keep them in step with the
     * items.
     */
    public byte[] getBytes(){
        List<Byte> byteList = new ArrayList<>();
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(fullSize));
        JavaBinConverter.addByteArrayToList(byteList, signatureArray);
        JavaBinConverter.addByteArrayToList(byteList, infoSave.getBytes());
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(fileHead.getNumLastFile()));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(fileHead.getCountItems()));
        for(ProgramItemBodySweeper i : items){


            byte[] currentProgramData = i.getBytes();
            String programByteString = "Program bytes: " + StaticHelpers.bytesToHex(currentProgramData);

            System.out.println(programByteString);

            JavaBinConverter.addByteArrayToList(byteList, currentProgramData);


        }

        return JavaBinConverter.byteListToArray(byteList);
    }

    public FileHead getFileHead() {
        return fileHead;
    }

    public void setFileHead(FileHead fileHead) {
        this.fileHead = fileHead;
    }

    public long getFullSize() {
        return fullSize;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public byte[] getSignatureArray() {
        return signatureArray;
    }

    public void setSignatureArray(byte[] signatureArray) {
        // An array of any other length is ignored and the previous signature is kept.
        if(signatureArray.length == 2)
            this.signatureArray = signatureArray;
    }

    public InfoSave getInfoSave() {
        return infoSave;
    }

    public void setInfoSave(InfoSave infoSave) {
        this.infoSave = infoSave;
    }

    public List<ProgramItemBodySweeper> getItems() {
        return items;
    }

    public void setItems(List<ProgramItemBodySweeper> items) {
        this.items = items;
    }
}
