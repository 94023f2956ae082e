/*
 * Holds the save information fields and writes them, in a fixed order, as the 11 bytes described
 * below using the JavaBinConverter helpers. All fields start at zero and are set one by one before
 * getBytes is called.
 */
package Converters.ComPortDevice.Models;

import Helpers.JavaBinConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The 11-byte save information in a program file head: typeMode, typeCatalog, typePrg, u16 full
 * time, polarity time in percent, timeFreqSw (1 = for one patient), u16 res1, u16 res2.
 */
public class InfoSave {

    byte typeMode = 0;
    byte typeCatalog = 0;
    byte typePrg = 0;
    /**
     * A char holds the unsigned 16-bit value and becomes two bytes when written.
     */
    char fullTime = 0;
    byte timePol = 0;
    byte timeFreqSw = 0;
    char res1 = 0;
    char res2 = 0;

    /**
     * The add order is the file layout: three single bytes, two for fullTime, two single bytes,
     * then two and two, giving 3+2+2+2+2 = 11; reordering these lines changes the format.
     */
    public byte[] getBytes() {
        List<Byte> byteList = new ArrayList<>();
        byteList.add(typeMode);
        byteList.add(typeCatalog);
        byteList.add(typePrg);
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(fullTime));
        byteList.add(timePol);
        byteList.add(timeFreqSw);
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(res1));
        JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes(res2));
        return JavaBinConverter.byteListToArray(byteList);
    }

    public void setTypeMode(byte typeMode) {
        this.typeMode = typeMode;
    }

    public void setTypeCatalog(byte typeCatalog) {
        this.typeCatalog = typeCatalog;
    }

    public void setTypePrg(byte typePrg) {
        this.typePrg = typePrg;
    }

    public char getFullTime() {
        return fullTime;
    }

    public void setFullTime(char fullTime) {
        this.fullTime = fullTime;
    }

    public void setTimePol(byte timePol) {
        this.timePol = timePol;
    }

    public byte getTimeFreqSw() {
        return timeFreqSw;
    }

    public void setTimeFreqSw(byte timeFreqSw) {
        // Per the class comment, 1 marks the save as being for one patient.
        this.timeFreqSw = timeFreqSw;
    }

    public void setRes1(char res1) {
        this.res1 = res1;
    }

    public void setRes2(char res2) {
        this.res2 = res2;
    }
}
