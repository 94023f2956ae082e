package Converters.Z4;

import Helpers.JavaBinConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * One 8-byte entry of the program table of a Z4 file, little-endian: u32 program offset, u16
 * program length in 16-bit words and u16 name offset. An all-zero entry ends the table.
 */
public class ProgramTableStructure {

    /**
     * A long keeps the u32 offset unsigned.
     */
    private long programOffset = 0;
    /**
     * The length is counted in 16-bit words, so 100 bytes gives 50.
     */
    private char programLen = 0;
    private char nameOffset = 0;

    /**
     * The fields give 4 + 2 + 2 = 8 bytes in field order. The default values give the all-zero
     * entry that ends the table.
     */
    public List<Byte> getByteList() {
        List<Byte> byteList = new ArrayList<>();
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromUnsignedIntToBytes(programOffset));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(programLen));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(nameOffset));
        return byteList;
    }

    public long getProgramOffset() {
        return programOffset;
    }

    public void setProgramOffset(long programOffset) {
        this.programOffset = programOffset;
    }

    public char getProgramLen() {
        return programLen;
    }

    public void setProgramLen(char programLen) {
        this.programLen = programLen;
    }

    public char getNameOffset() {
        return nameOffset;
    }

    public void setNameOffset(char nameOffset) {
        this.nameOffset = nameOffset;
    }
}
