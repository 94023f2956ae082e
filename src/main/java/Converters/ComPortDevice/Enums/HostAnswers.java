/*
 * Recognises the device's short text replies to host commands and decodes its device-information
 * reply. Each Is check passes one fixed reply text and the raw reply bytes to CheckAnswer, which
 * drops the final byte and compares the rest exactly. Device information is decoded in one of two
 * layouts. DecodeDeviceInformation splits zero-terminated strings into a map keyed by position and
 * by version markers. DecodeDeviceInformation1 reads fixed byte ranges into a DeviceInformation.
 */
package Converters.ComPortDevice.Enums;

import Converters.ComPortDevice.Data.DeviceInformation;

import Helpers.JavaBinConverter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

public class HostAnswers {

    // Ответ
    public static String DEV_OK = "OK"; // Comand succefull completed
    public static String DEV_ERR_MARKER = "MARKER"; // Wrong frame marker.
    public static String DEV_ERR_CRC = "CRC_ERR"; // Wrong CRC in Header for Bootloader
    public static String DEV_ERR_CRCDATA = "CRC_DT"; // Wrong CRC in Data for Bootloader
    public static String DEV_NOT_CMD = "NOT CMD";//No such command.
    public static String DEV_LEN_ERR = "LENERR";//Error format length of packet.
    public static String DEV_WAIT = "WAIT"; // Just wait...
    public static String DEV_READY = "READY"; // Device program is ready to work.

    public static String DEV_ERR_LEN_LANG = "ERR_LEN_ARR_LANG"; // Error receive. Wrong length of Language packet
    public static String DEV_ERR_DATA_LANG = "ERR_DATA_LANG"; // Error Data package. Wrong CRC
    public static String DEV_ERR_NEW_INDEX = "ERR_NEW_INDEX"; // Wrong new index
    public static String DEV_CNT_LANG_LARG = "CNT_LANG_LARG"; // New count language string > current. Not aplpied (intercepted)
    public static String DEV_WR_FILE_ERR = "WR_FILE_ERR"; // Error write file language in SDCard/Flash
    public static String DEV_DATE_TIME_ERR = "DATE_TIME_ERR"; // Error packet with new Date/Time
    public static String DEV_MYPRG_EMPTY = "EMPTY"; // List of complexes is empty
    public static String DEV_CLR_COMPLEX_ERR = "CLR_CPLX_ERR";
    public static String DEV_NO_FILE = "NO_FILE";
    public static String DEV_PRG_OTHER_DEV = "PRG_OTHER_DEV";
    public static String DEV_FLASH_NEXT = "NEXT";
    public static String DEV_FLASH_REPEAT = "REPEAT";
    public static String DEV_FLASH_ERROR = "FLASH PAGE WR ERR";
    public static String DEV_FLASH_ERROR_PACK_TYPE = "FLASH_ERR_PACK_TYPE";
    public static String DEV_ERASE_FLASH_ERROR = "ERASE_FLASH_ERROR";
    public static String DEV_ERR_STRING_NAME = "ERR_STRING_NAME";
    public static String DEV_ERR_MAKE_FOLDER = "ERR_MAKE_FOLDER";
    public static String DEV_MAKE_FILE_ERR = "MAKE_FILE_ERR";
    public static String DEV_DELETE_ERR = "DELETE ERR";

    /**
     * Returns true only when the reply, minus its last byte, decodes in UTF-8 to exactly answer.
     * For example {'O','K',0} matches "OK", but {'O','K'} decodes to "O" and does not.
     */
    public static boolean CheckAnswer(String answer, byte[] answerByte)
    {
        // Null and empty replies are rejected here, because copyOfRange with an end of -1 would
        // throw.
        if(answerByte == null || answerByte.length == 0)
            return false;

        // the last byte of the answer is dropped before comparing
        String nameString = new String(Arrays.copyOfRange(answerByte, 0, answerByte.length - 1), StandardCharsets.UTF_8);
        return answer.equals(nameString);
    }

    /**
     * Keys: the first plain string becomes DeviceName, the second UserDeviceName, the one at
     * position 4 S/N, and any other plain string its position number as text. Version strings
     * become SOFT VERSION or HARD VERSION. If a key repeats, its last value wins. Bytes are
     * decoded with the platform default charset.
     */
    public static HashMap<String, String> DecodeDeviceInformation(byte[] answerBytes)
    {

        HashMap<String, String> deviceInformationMap = new HashMap<>();
        // Position of the next string, which selects its key.
        int count = 0;
        // Start of the string being collected. The initial 0 covers a string that begins at byte
        // 0, since index 0 is never tested.
        int startIndex = 0;
        String softVersionConst = "VERSION - ";
        String softVersionConstNew = "SOFT VERSION - ";
        String hardVersionConst = "HARD VERSION - ";
        String  answerString = new String(answerBytes);

        // the answer is a sequence of zero-terminated strings
        for(int i = 0; i < answerBytes.length; i++)
        {

            // Index 0 is skipped because both tests below read the previous byte.
            if(i > 0)
            {
                if(answerBytes[i] == 0)
                {
                    // Only the first zero after text ends a string, so runs of zeros produce no
                    // empty entries. Text after the last zero is never stored.
                    if(answerBytes[i-1] != 0)
                    {
                        String keyString = "";
                        String valueString = new String(Arrays.copyOfRange(answerBytes, startIndex, i));
                        if(valueString.contains(softVersionConst) || valueString.contains(softVersionConstNew))
                        {

                            // Both markers contain "VERSION - ", so only the "HARD VERSION - "
                            // test separates them.
                            if(!valueString.contains(hardVersionConst))
                                keyString = "SOFT VERSION";
                            else
                                keyString = "HARD VERSION";

                            // If the user name is absent, the first version string arrives at
                            // count 1, and this bump realigns the positions. With a user name
                            // present: name 0, user 1, soft 2, hard 3, serial 4. Without one: name
                            // 0, soft bumped from 1 to 2, hard 3, serial 4, so the serial still
                            // gets the S/N key.
                            if(count == 1)
                                count++;

                            // Keeps only the text after the first "- ", so "SOFT VERSION - 1.2"
                            // yields "1.2".
                            valueString = valueString.substring(valueString.indexOf("- ") + 2 );


                        }
                        else
                        {
                            switch (count)
                            {
                                case 0:
                                {
                                    keyString = "DeviceName";
                                    break;
                                }
                                case 1:
                                {
                                    keyString = "UserDeviceName";
                                    break;
                                }
                                case 4:
                                {
                                    keyString = "S/N";
                                    break;
                                }

                                default:
                                {
                                    keyString = String.valueOf(count);
                                }
                            }
                        }

                        deviceInformationMap.put(keyString,valueString);

                        count++;

                    }
                }
                else
                {
                    // A non-zero byte after a zero starts a new string.
                    if(answerBytes[i-1] == 0)
                    {
                        startIndex = i;
                    }
                }
            }

        }

        return deviceInformationMap;
    }

    public static boolean IsListOfComplexEmpty(byte[] answerBytes) { return CheckAnswer(DEV_MYPRG_EMPTY, answerBytes); }

    public static boolean IsResultOk(byte[] answerBytes)
    {
        return CheckAnswer(DEV_OK, answerBytes);
    }

    public static boolean IsNotSuchCommand(byte[] answerBytes)
    {
        return CheckAnswer(DEV_NOT_CMD, answerBytes);
    }

    /**
     * Readiness is checked against the literal "3456", not against DEV_READY.
     */
    public static boolean IsDeviceReady(byte[] answerBytes)
    {
        return CheckAnswer("3456", answerBytes);
    }

    public static boolean IsFlashNext(byte[] answerBytes)
    {
        return CheckAnswer(DEV_FLASH_NEXT, answerBytes);
    }

    public static boolean IsFlashRepeat(byte[] answerBytes)
    {
        return CheckAnswer(DEV_FLASH_REPEAT, answerBytes);
    }

    public static boolean IsFlashError(byte[] answerBytes)
    {
        return CheckAnswer(DEV_FLASH_ERROR, answerBytes);
    }

    public static boolean IsFlashErrorPackType(byte[] answerBytes)
    {
        return CheckAnswer(DEV_FLASH_ERROR_PACK_TYPE, answerBytes);
    }

    public static boolean IsEraseFlashError(byte[] answerBytes)
    {
        return CheckAnswer(DEV_ERASE_FLASH_ERROR, answerBytes);
    }

    public static boolean IsFileNameError(byte[] answerBytes) {
        return CheckAnswer(DEV_ERR_STRING_NAME, answerBytes);
    }

    public static boolean IsFolderMakeError(byte[] answerBytes) {
        return CheckAnswer(DEV_ERR_MAKE_FOLDER, answerBytes);
    }

    public static boolean IsFileMakeError(byte[] answerBytes) {
        return CheckAnswer(DEV_MAKE_FILE_ERR, answerBytes);
    }

    public static boolean IsFileDeleteError(byte[] answerBytes) {
        return CheckAnswer(DEV_DELETE_ERR, answerBytes);
    }

    /**
     * Fixed layout: device name at bytes 0–24, user name 25–75, software version text 76–105,
     * hardware version text 106–135, serial 136–162, card size 163–166 and free space 167–170. The
     * reply needs at least 167 bytes, because copyOfRange throws when its start is past the end.
     * Bytes after the end are padded with zeros.
     */
    public static DeviceInformation DecodeDeviceInformation1(byte[] answerBytes)
    {
        // Text fields keep whatever padding bytes the device sent, decoded as characters.
        String deviceName = new String(Arrays.copyOfRange(answerBytes, 0, 25), StandardCharsets.UTF_8);
        String userName = new String(Arrays.copyOfRange(answerBytes, 25, 76), StandardCharsets.UTF_8);
        // Only the marker text is removed. Float.parseFloat throws NumberFormatException if what
        // remains is not a number.
        float softwareVersion = Float.parseFloat(new String(Arrays.copyOfRange(answerBytes, 76, 106), StandardCharsets.UTF_8).replace("SOFT VERSION - ", ""));
        float hardwareVersion = Float.parseFloat(new String(Arrays.copyOfRange(answerBytes, 106, 136), StandardCharsets.UTF_8).replace("HARD VERSION - ", ""));
        String serialNumber = new String(Arrays.copyOfRange(answerBytes, 136, 163), StandardCharsets.UTF_8);
        // Each value is four bytes read as unsigned, so it is held in a long.
        long sdCardFullSize = JavaBinConverter.toUnsignedInt(Arrays.copyOfRange(answerBytes, 163, 167));
        long sdCardFreeMemory = JavaBinConverter.toUnsignedInt(Arrays.copyOfRange(answerBytes, 167, 171));


        byte signature = 0;
        byte memoryType = 0;
        byte fileSystemType = 0;
        // Without the extra tail, signature, memory type and file-system type stay 0. With it, the
        // reply must reach index 177, or the reads below throw ArrayIndexOutOfBoundsException.
        if(answerBytes.length > 171)
        {
            byte[] marker = new byte[]{answerBytes[172], answerBytes[173]};
            // The signature arrives as two characters of decimal text, so "16" becomes the byte
            // 16, which is the form DeviceSignature.getDeviceName(byte) compares. Non-numeric text
            // throws NumberFormatException.
            signature = Byte.parseByte(new String(Arrays.copyOfRange(answerBytes, 174, 176)));
            memoryType = answerBytes[176];
            fileSystemType = answerBytes[177];
        }

        // The constructor takes its arguments in a different order from the bytes: serial before
        // user name, and hardware version before software version.
        return new DeviceInformation(deviceName, serialNumber, userName, hardwareVersion, softwareVersion, signature, memoryType, fileSystemType, sdCardFullSize, sdCardFreeMemory);
    }



}
