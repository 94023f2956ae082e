/*
 * Converts a complex of programs between the model objects and a binary file made of a 16-byte
 * header, a table of 8-byte entries, zero-terminated names and programs of 16-bit command words.
 * Writing runs convertToBin → convertProgramToBin → convertFrequencyToBin → checkInfValue.
 * checkInfValue packs each value into command words and adds every word to the chksum field, and
 * convertToBin closes each program with a checksum word and resets that field, so programs must be
 * encoded one at a time in that order. Reading runs loadComplexFromFile → checkFileHeader →
 * readProgramTableStructures. It then prefers JSON found after the programs; failing that, it uses
 * getNameFromBytes and getFrequencyModelListFromBytes, which undo the packing through
 * getValueWithExt. Names go through a two-character code table in both directions.
 */
package Converters.Z4;

import Data.Helpers.FrequencyModelService;
import Data.Helpers.ProgramModelService;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.StaticHelpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinConverter {

    /**
     * The 16 bytes a file must start with: checkFileHeader compares against them and convertToBin
     * writes them first. Table and program offsets in the file count from the byte right after
     * them.
     */
    private final Byte[] headerArray = new Byte[]{0x50, 0x47, 0x46, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Command codes sit in the top four bits of each 16-bit program word, leaving the low 12 bits
     * (0 to 4095) for the value. pHF sets the first channel, pFreq the second, pWait closes a
     * step, pMain holds the program time, and pExt carries a low 12-bit group of a value too large
     * for one word.
     */
    private final char pHF = 0x3000;
    private final char pWait = 0x4000;
    private final char pMain = 0x5000;
    private final char pSlideUp = 0x8000;
    private final char pSlideDown = 0x9000;
    private final char pFreq = 0xA000;
    private final char pPulse = 0xB000;
    private final char pFPack = 0xC000;
    private final char pExt = 0xE000;
    /**
     * Each program's words, its checksum word included, add up (mod 65536) to this value; see
     * convertToBin.
     */
    private final char PP_CHKSUM_OFFSET = 0xFCAA;
    /**
     * Running sum of every word emitted through checkInfValue since the last reset; char
     * arithmetic wraps at 65536. convertToBin reads it after each program and sets it back to
     * zero, so one instance encodes one complex at a time.
     */
    private char chksum = 0x00;

    /**
     * Largest value that fits in a word's 12 value bits; checkInfValue splits anything above it.
     */
    private final char infMaxSize = 0x0FFF;

    /**
     * Maps the two-character codes used in stored names to letters. getNameFromBytes applies it
     * forward and nameStringConverter applies it backward.
     */
    private final HashMap<String, String> converterStringHashMap = new HashMap<String, String>();

    /**
     * Holds sixteen pairs: an upper- and lower-case letter for each of eight base letters, each
     * keyed by a two-character code.
     */
    public BinConverter() {
        converterStringHashMap.put("_A", "Ą");
        converterStringHashMap.put("_a", "ą");
        converterStringHashMap.put("'C", "Ć");
        converterStringHashMap.put("'c", "ć");
        converterStringHashMap.put("_E", "Ę");
        converterStringHashMap.put("_e", "ę");
        converterStringHashMap.put("*L", "Ł");
        converterStringHashMap.put("*l", "ł");
        converterStringHashMap.put("'N", "Ń");
        converterStringHashMap.put("'n", "ń");
        converterStringHashMap.put("'O", "Ó");
        converterStringHashMap.put("'o", "ó");
        converterStringHashMap.put("'S", "Ś");
        converterStringHashMap.put("'s", "ś");
        converterStringHashMap.put("'Z", "Ż");
        converterStringHashMap.put("'z", "ż");
    }

    /**
     * True only when the array has exactly as many bytes as headerArray and each one is equal; a
     * short read fails the length check.
     */
    public boolean checkFileHeader(byte[] byteArray) {
        if (byteArray.length != headerArray.length)
            return false;
        for (int i = 0; i < byteArray.length; i++) {
            if (byteArray[i] != headerArray[i])
                return false;
        }
        return true;
    }

    /**
     * Parses the table from the bytes after the header. Each 8-byte entry holds a little-endian
     * 4-byte program offset, a 2-byte program length in words and a 2-byte name offset. Parsing
     * stops at an all-zero entry, which is not returned, or as soon as eight bytes or fewer remain
     * at startIndex.
     */
    public List<ProgramTableStructure> readProgramTableStructures(byte[] byteArray) {
        List<ProgramTableStructure> programTableStructure = new ArrayList<ProgramTableStructure>();

        int startIndex = 0;

        while (byteArray.length > startIndex + 8) {
            ProgramTableStructure programTable = new ProgramTableStructure();

            int programOffset = ByteBuffer.wrap(
                    byteArray, startIndex, 4
            ).order(ByteOrder.LITTLE_ENDIAN).getInt();
            startIndex = startIndex + 4;
            programTable.setProgramOffset(programOffset);

            char programLen = ByteBuffer.wrap(
                    byteArray, startIndex, 2
            ).order(ByteOrder.LITTLE_ENDIAN).getChar();
            startIndex = startIndex + 2;
            programTable.setProgramLen(programLen);

            char nameOffset = ByteBuffer.wrap(
                    byteArray, startIndex, 2
            ).order(ByteOrder.LITTLE_ENDIAN).getChar();
            startIndex = startIndex + 2;
            programTable.setNameOffset(nameOffset);

            if (programTable.getProgramOffset() == 0 && programTable.getProgramLen() == 0 && programTable.getNameOffset() == 0)
                break;

            programTableStructure.add(programTable);
        }

        return programTableStructure;
    }

    /**
     * Reads from nameOffset up to a zero byte or the end of the array, decodes the bytes as
     * windows-1251, then replaces each two-character code with its letter, e.g. "*lod'z" becomes
     * "łodż". An offset at or past the end gives an empty name.
     */
    public String getNameFromBytes(byte[] bytes, char nameOffset) {
        List<Byte> byteList = new ArrayList<Byte>();

        for (char i = nameOffset; i < bytes.length && bytes[i] != 0x00; i++) {
            byteList.add(bytes[i]);
        }
        byte[] nameBytes = new byte[byteList.size()];
        for (int i = 0; i < nameBytes.length; i++) {
            nameBytes[i] = byteList.get(i);
        }

        String nameString = "";
        try {
            nameString = new String(nameBytes, "windows-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (String key : converterStringHashMap.keySet()) {
            if (nameString.contains(key)) {
                nameString = nameString.replace(key, converterStringHashMap.get(key));
            }
        }
        return nameString;
    }

    /**
     * Rebuilds a value split across words: the command's 12 bits become the top group, and each
     * queued ext value fills a lower 12-bit group, the first one lowest, mirroring checkInfValue.
     * Example: ext [0x687] with command value 0x12D gives (0x12D << 12) + 0x687 = 1234567.
     */
    private long getValueWithExt(List<Long> extValue, long commandValue) {
        long returnedValue = 0;
        if (extValue.size() > 0) {
            returnedValue = commandValue << (12 * extValue.size());
            for (int i = 0; i < extValue.size(); i++) {
                returnedValue += extValue.get(i) << (12 * i);
            }
        } else {
            returnedValue = commandValue;
        }
        return returnedValue;
    }

    /**
     * Decodes one program's words, without the checksum word, into steps. Each little-endian word
     * splits into a command (top four bits) and a 12-bit value, and value and slide words fill the
     * current model until a wait word emits it. Ext words queue up for the next non-ext word.
     * Words with other codes, such as the closing 0x0000, change nothing but still clear the
     * queue.
     */
    public List<FrequencyModel> getFrequencyModelListFromBytes(byte[] bytes) {
        List<FrequencyModel> frequencyModelList = new ArrayList<FrequencyModel>();
        List<Long> extValue = new ArrayList<Long>();
        long mainTime = 0;
        float slideValue = 0;
        float slideValueH = 0;
        FrequencyModel frequencyModel = new FrequencyModel();
        for (int startIndex = 0; bytes.length > startIndex; startIndex += 2) {
            char commandLine = ByteBuffer.wrap(
                    bytes, startIndex, 2
            ).order(ByteOrder.LITTLE_ENDIAN).getChar();
            char command = (char) (commandLine & 0xF000);
            int commandValue = (commandLine & 0x0FFF);

            switch (command) {
                case pSlideUp:
                    // Values are stored in hundredths. For example, 250 decodes to 2.5. A
                    // down-slide (0x9000) is stored unsigned and made negative here. A slide
                    // follows its channel's value, and the first channel's value (0x3000) comes
                    // after the second's, so a slide read after it is the first channel's.
                    if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0)
                        slideValueH = (float) getValueWithExt(extValue, commandValue) / 100;
                    else
                        slideValue = (float) getValueWithExt(extValue, commandValue) / 100;
                    break;
                case pSlideDown:
                    if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0)
                        slideValueH = (float) getValueWithExt(extValue, commandValue) / -100;
                    else
                        slideValue = (float) getValueWithExt(extValue, commandValue) / -100;
                    break;
                case pFreq:
                    // Frequencies are stored in hundredths, so 783 reads back as 7.83.
                    float fValue = (float) getValueWithExt(extValue, commandValue) / 100;
                    frequencyModel.setSecondChannelValue(String.valueOf(fValue));
                    break;
                // A wait word closes one step. The frequencies set since the last wait, and any
                // pending slides, go into the model, and a fresh model is started.
                case pWait:
                    // A channel gets this duration only when its value reads above -1. A slide
                    // turns the value into a range ending at start + slide × wait: start 10.0,
                    // slide 0.5 and wait 20 give "10.0-20.0".
                    int waitValue = (int) getValueWithExt(extValue, commandValue) ;
                    if(FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > -1) {
                        if(slideValue != 0){
                            double startF = FrequencyModelService.getSecondChannelDoubleValue(frequencyModel);
                            double finishF = (startF + (slideValue * waitValue));
                            frequencyModel.setSecondChannelValue(startF  + "-" + finishF);
                        }
                        frequencyModel.setSecondChannelDuration(waitValue);
                    }
                        
                    if(FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > -1) {
                        if(slideValueH != 0){
                            double startF = FrequencyModelService.getFirstChannelDoubleValue(frequencyModel);
                            double finishF = (startF + (slideValueH * waitValue));
                            frequencyModel.setFirstChannelValue(startF  + "-" + finishF);
                        }
                        frequencyModel.setFirstChannelDuration(waitValue);
                    }
                    

                    // Slides belong to one step, so they are cleared along with the model.
                    slideValue = 0;
                    slideValueH = 0;
                    frequencyModelList.add(frequencyModel);
                    frequencyModel = new FrequencyModel();
                    break;
                case pMain:
                    mainTime = getValueWithExt(extValue, commandValue);
                    break;
                case pHF:
                    float hValue = (float) getValueWithExt(extValue, commandValue) / 100;
                    frequencyModel.setFirstChannelValue(String.valueOf(hValue));
                    break;
                case pExt:
                    extValue.add((long) commandValue);
                    break;
            }

            // Any word other than ext ends the queued sequence, so ext words only apply to the
            // word right after them.
            if (command != pExt) {
                extValue = new ArrayList<Long>();
            }
        }
        return frequencyModelList;
    }

    /**
     * Builds the whole file as bytes. Entry 0 names the complex and gets no offset or length,
     * entries 1 to n describe the programs, and the last entry gets the length 0xFFFF. The table
     * holds children + 3 entries, so two programs give 5 entries and 40 bytes. Names follow the
     * table, then padding, then the program words and one closing 0x0101 word.
     */
    public List<Byte> convertToBin(ComplexModel complexModel) {
        List<Byte> complexModelDataList = new ArrayList<Byte>(Arrays.asList(headerArray));
        ProgramTableStructure[] programTableArray = new ProgramTableStructure[complexModel.getChildList().size() + 3];
        // Every entry is created up front so each one is written; the one before the last is left
        // as constructed.
        for (int i = 0; i < programTableArray.length; i++) {
            programTableArray[i] = new ProgramTableStructure();
        }
        List<Byte> namesList = new ArrayList<Byte>();
        List<Character> programsDataList = new ArrayList<Character>();
        //Получаем сумарную длину таблицы
        char programTableSize = (char) (programTableArray.length * 8);
        //Берем начало имени равное длине таблицы переходов
        programTableArray[0].setNameOffset(programTableSize);
        List<Byte> currentNameByteList = convertStringToBin(complexModel.getLocaleName());
        namesList.addAll(currentNameByteList);
        // Each name offset is the previous one plus that name's byte count, its zero terminator
        // included.
        char nextNameOffset = (char) (programTableSize + currentNameByteList.size());
        int tableCount = 1;
        for (ProgramModel currentProgram : complexModel.getChildList()) {
            programTableArray[tableCount].setNameOffset(nextNameOffset);
            currentNameByteList = convertStringToBin(currentProgram.getLocaleName());
            nextNameOffset += currentNameByteList.size();
            namesList.addAll(currentNameByteList);
            tableCount++;
        }
        // Programs start right after the names, moved up to a multiple of four. A 40-byte table
        // plus 13 name bytes gives 53, so three zero bytes are added and the first program starts
        // at 56.
        long currentProgramOffset = programTableSize + namesList.size();
        tableCount = 1;
        if (currentProgramOffset % 4 != 0) {
            int emptyCount = 4 - ((int) currentProgramOffset % 4);
            for (int i = 0; i < emptyCount; i++) {
                namesList.add((byte) 0x00);
                currentProgramOffset += 1;
            }
        }
        for (ProgramModel currentProgram : complexModel.getChildList()) {
            List<Character> currentProgramDataList = convertProgramToBin(currentProgram);

            // The length counts the checksum word appended next. The offset then advances by twice
            // the length because each word is two bytes.
            programTableArray[tableCount].setProgramLen((char) (currentProgramDataList.size() + 1));
            programTableArray[tableCount].setProgramOffset(currentProgramOffset);
            programsDataList.addAll(currentProgramDataList);
            // chksum now holds the sum of this program's words, so this word brings the total to
            // PP_CHKSUM_OFFSET. Resetting it makes the next program start from zero.
            programsDataList.add((char) (PP_CHKSUM_OFFSET - chksum));
            chksum = 0x00;
            currentProgramOffset += programTableArray[tableCount].getProgramLen() * 2;
            tableCount++;
        }
        programTableArray[programTableArray.length - 1].setProgramLen((char) 0xFFFF);
        programsDataList.add((char) 0x0101);

        for (ProgramTableStructure pTableStructure : programTableArray) {
            complexModelDataList.addAll(pTableStructure.getByteList());
        }
        complexModelDataList.addAll(namesList);
        // Words become bytes through StaticHelpers.charToByteList. Its byte order has to match the
        // little-endian reads in getFrequencyModelListFromBytes for a written file to read back.
        for (Character charData : programsDataList) {
            complexModelDataList.addAll(StaticHelpers.charToByteList(charData));
        }
        return complexModelDataList;
    }

    /**
     * Encodes a name as stored: letters are turned back into codes, then encoded as windows-1251
     * bytes and ended with the zero byte that getNameFromBytes stops at.
     */
    private List<Byte> convertStringToBin(String text) {
        List<Byte> byteList = new ArrayList<Byte>();
        byte[] nameTempByteArray = nameStringConverter(text).getBytes(Charset.forName("windows-1251"));
        for (byte nameByte : nameTempByteArray) {
            byteList.add(nameByte);
        }
        byteList.add((byte) 0x00);
        return byteList;
    }

    /**
     * Returns null when the path is missing, unreadable or a directory, when the header does not
     * match, or on an I/O error. Otherwise it prefers JSON found after the programs and decodes
     * the binary programs only when there is none or it fails to parse.
     */
    public ComplexModel loadComplexFromFile(File file) {
        ComplexModel complex = null;

        if (!file.exists() || !file.canRead() || file.isDirectory())
        {
            return complex;
        }
        try (InputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
            byte[] headerBytes = new byte[16];
            // The header is consumed first, so the rest of the stream starts at the byte that
            // table offsets count from.
            inputStream.read(headerBytes);
            List<ProgramTableStructure> programTableStructureList = new ArrayList<ProgramTableStructure>();


            // A file without the .bin header is not a complex: it is skipped.
            if (!checkFileHeader(headerBytes)) {
                return null;
            }
            byte[] fullFileDataArray = new byte[0];
            fullFileDataArray = inputStream.readAllBytes();

            //Читаємо програм - таблицю
            programTableStructureList = readProgramTableStructures(fullFileDataArray);
            System.out.println("Read file " + file.getAbsolutePath());
            int lastProgStructureIndex = programTableStructureList.size() - 1;
            System.out.println("ProgramStructure size - " + programTableStructureList.size());
            // The JSON is taken to begin two bytes past the end of the last listed program. When
            // that entry is the last program, those two bytes are the 0x0101 word that
            // convertToBin writes after the programs.
            int programsJsonBytesOffset = (int) (programTableStructureList.get(lastProgStructureIndex).getProgramOffset() +
                    (programTableStructureList.get(lastProgStructureIndex).getProgramLen() * 2) + 2);
            byte[] programJsonByteArray = null;
            try {
                // An offset past the end makes copyOfRange throw; the message is printed and the
                // binary programs are decoded instead.
                programJsonByteArray = Arrays.copyOfRange(fullFileDataArray, programsJsonBytesOffset, fullFileDataArray.length);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            if (programJsonByteArray != null && programJsonByteArray.length > 0) {
                String programJsonString = new String(programJsonByteArray, StandardCharsets.UTF_8);
                ObjectMapper mapper = new ObjectMapper();
                Map complexMap = null;
                try {
                    // Text containing the "electrodesValue" key is read twice: once as a typed
                    // model and once as a raw map, whose frequency entries fillComplexByMap then
                    // copies in.
                    if (programJsonString.contains("electrodesValue")) {
                        complexMap = mapper.readValue(programJsonByteArray, Map.class);
                        complex = mapper.readValue(programJsonByteArray, ComplexModel.class);
                        fillComplexByMap(complex, complexMap);
                    } else {
                        complex = mapper.readValue(programJsonByteArray, ComplexModel.class);
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
                if (complex != null)
                    return complex;
            }

            complex = new ComplexModel();
            //Читаємо програми комплексу
            for (ProgramTableStructure pTable : programTableStructureList) {
                String nameString = getNameFromBytes(fullFileDataArray, pTable.getNameOffset());

                // An entry with zero length and zero offset is the complex's own entry (entry 0 in
                // convertToBin), so its name becomes the complex name.
                if (pTable.getProgramLen() == 0 && pTable.getProgramOffset() == 0) {
                    complex.setName(nameString);
                    continue;
                }
                // The program's last word is its checksum, not a command, so it is left out.
                byte[] programDataArray = Arrays.copyOfRange(
                        fullFileDataArray,
                        (int) pTable.getProgramOffset(),
                        (int) pTable.getProgramOffset() + ((pTable.getProgramLen() - 1) * 2)
                );

                //Читаємо частоти програми
                ProgramModel programModel = new ProgramModel(nameString);
                programModel.getChildList().addAll(getFrequencyModelListFromBytes(programDataArray));

                complex.getChildList().add(programModel);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return complex;
    }

    /**
     * Replaces the frequency lists of the loaded programs, by position, with lists built from the
     * raw map. The electrodes keys fill the first channel and the inductor keys the second, along
     * with output type, slides, polarity and modulation. A map program with no matching model
     * program is skipped.
     */
    private void fillComplexByMap(ComplexModel complexModel, Map complexMap) {

        List<Map> programsArray = ((List<Map>) complexMap.get("childList"));

        for (int i = 0; i < programsArray.size(); i++) {
            List<FrequencyModel> frequencyModelList = new ArrayList<FrequencyModel>();
            for (Map frequency : ((List<Map>) programsArray.get(i).get("childList"))) {
                FrequencyModel frequencyModel = new FrequencyModel();
                frequencyModel.setFirstChannelValue((String) frequency.get("electrodesValue"));
                frequencyModel.setFirstChannelDuration((Integer) frequency.get("electrodesDuration"));

                frequencyModel.setSecondChannelValue((String) frequency.get("inductorValue"));
                frequencyModel.setSecondChannelDuration((Integer) frequency.get("inductorDuration"));

                frequencyModel.setOutputTypeValueProperty((Integer) frequency.get("outputType"));

                frequencyModel.setSlideValue((Integer) frequency.get("slideValue"));
                frequencyModel.setSlideSecondValue((Integer) frequency.get("slideSecondValue"));

                frequencyModel.setPolarityValue((Integer) frequency.get("polarityValue"));
                frequencyModel.setModulationValue((Boolean) frequency.get("modulationValue"));

                frequencyModelList.add(frequencyModel);
            }

            if (complexModel.getChildList().size() > i)
                complexModel.getChildList().get(i).setChildList(frequencyModelList);
        }

    }


    /**
     * Reverses the code table, so that "ł" becomes "*l", then replaces і with the Latin i before
     * the windows-1251 encoding.
     */
    private String nameStringConverter(String name) {
        for (String key : converterStringHashMap.keySet()) {
            if (name.contains(converterStringHashMap.get(key)))
                name = name.replace(converterStringHashMap.get(key), key);
        }

        return name.replace("і", "i");
    }


    /**
     * Encodes one program as a pMain value (one or two words) holding the time from
     * getProgramTimeSec, then one or two steps per frequency, then a closing 0x0000 word. That
     * last word adds nothing to the checksum, so leaving it out of chksum keeps the sum right.
     */
    private List<Character> convertProgramToBin(ProgramModel programModel) {
        List<Character> programDataList = new ArrayList<Character>();

        programDataList.addAll(checkInfValue(ProgramModelService.getProgramTimeSec(programModel), pMain));

        for (FrequencyModel frequency : programModel.getChildList()) {
            int frequencyDurationModel;
            // Output type 5 writes only the second channel, with its slide and duration.
            if (frequency.getOutputTypeValueProperty() == 5) {
                programDataList.addAll(
                        convertFrequencyToBin(
                                FrequencyModelService.getSecondChannelDoubleValue(frequency),
                                0,
                                FrequencyModelService.getSecondChannelSlideValue(frequency),
                                0,
                                frequency.getSecondChannelDuration()
                        )
                );
                continue;
            }
            // Durations are compared as unsigned ints. When they differ, the shared part is
            // written with both channels, then the rest with only the longer channel, starting
            // where its slide left it.
            frequencyDurationModel = Integer.compareUnsigned(frequency.getSecondChannelDuration(), frequency.getFirstChannelDuration());
            if (frequencyDurationModel == 0) {
                programDataList.addAll(
                        convertFrequencyToBin(
                                FrequencyModelService.getSecondChannelDoubleValue(frequency),
                                FrequencyModelService.getFirstChannelDoubleValue(frequency),
                                FrequencyModelService.getSecondChannelSlideValue(frequency),
                                FrequencyModelService.getFirstChannelSlideValue(frequency),
                                frequency.getSecondChannelDuration()
                        )
                );
            }
            if (frequencyDurationModel < 0) {
                int rangeDuration = frequency.getFirstChannelDuration() - frequency.getSecondChannelDuration();
                programDataList.addAll(
                        convertFrequencyToBin(
                                FrequencyModelService.getSecondChannelDoubleValue(frequency),
                                FrequencyModelService.getFirstChannelDoubleValue(frequency),
                                FrequencyModelService.getSecondChannelSlideValue(frequency),
                                FrequencyModelService.getFirstChannelSlideValue(frequency),
                                frequency.getSecondChannelDuration()
                        )
                );

                // Example: second channel 30 s; first channel 50 s at 100.0, sliding 2.0. The
                // first step lasts 30 with both channels, then the first channel restarts at 100 +
                // 2 × 30 = 160 for the remaining 20.
                double newFrequencyValueH = FrequencyModelService.getFirstChannelDoubleValue(frequency) +
                        (FrequencyModelService.getFirstChannelSlideValue(frequency) * frequency.getSecondChannelDuration());
                programDataList.addAll(
                        convertFrequencyToBin(
                                0,
                                newFrequencyValueH,
                                0,
                                FrequencyModelService.getFirstChannelSlideValue(frequency),
                                rangeDuration
                        )
                );
            }
            if (frequencyDurationModel > 0) {
                int rangeDuration = frequency.getSecondChannelDuration() - frequency.getFirstChannelDuration();
                programDataList.addAll(
                        convertFrequencyToBin(
                                FrequencyModelService.getSecondChannelDoubleValue(frequency),
                                FrequencyModelService.getFirstChannelDoubleValue(frequency),
                                FrequencyModelService.getSecondChannelSlideValue(frequency),
                                FrequencyModelService.getFirstChannelSlideValue(frequency),
                                frequency.getFirstChannelDuration()
                        )
                );

                double newFrequencyValue = FrequencyModelService.getSecondChannelDoubleValue(frequency) +
                        (FrequencyModelService.getSecondChannelSlideValue(frequency) * frequency.getFirstChannelDuration());
                // The second step passes zero for the first channel and its slide, so it writes
                // neither a pHF word nor a first-channel slide.
                programDataList.addAll(
                        convertFrequencyToBin(
                                newFrequencyValue,
                                0,
                                FrequencyModelService.getSecondChannelSlideValue(frequency),
                                0,
                                rangeDuration
                        )
                );
            }


        }
        programDataList.add((char)0x0000);
        return programDataList;
    }

    /**
     * Writes one step in this order: second-channel frequency, its slide, first-channel frequency,
     * its slide, wait. The slide assignment in getFrequencyModelListFromBytes depends on this
     * order. Values are stored in hundredths and rounded. A value of zero or below, or a zero
     * slide, writes no word, while the wait word is written each time.
     */
    private List<Character> convertFrequencyToBin(
            double frequencyValue,
            double frequencyValueH,
            double slideValue,
            double slideValueH,
            int durationValue) {
        List<Character> binValueList = new ArrayList<Character>();


        if (frequencyValue > 0) {
            binValueList.addAll(
                    checkInfValue((int) Math.round(frequencyValue * 100), pFreq)
            );
        }

        if (slideValue != 0) {
            binValueList.addAll(convertFrequencyRangeToBin(slideValue));
        }

        if (frequencyValueH > 0) {
            binValueList.addAll(
                    checkInfValue((int) Math.round(frequencyValueH * 100), pHF)
            );
        }

        if (slideValueH != 0) {
            binValueList.addAll(convertFrequencyRangeToBin(slideValueH));
        }

        binValueList.addAll(
                checkInfValue(durationValue, pWait)
        );


        return binValueList;
    }

    /**
     * The sign picks the code and the magnitude is stored: -0.25 becomes 25 under pSlideDown, the
     * word 0x9019.
     */
    private List<Character> convertFrequencyRangeToBin(double slideValue) {
        List<Character> binValueList = new ArrayList<Character>();
        if (slideValue != 0) {
            if (slideValue > 0)
                binValueList.addAll(
                        checkInfValue((int) Math.round(slideValue * 100), pSlideUp)
                );
            else
                binValueList.addAll(
                        checkInfValue((int) Math.round(slideValue * -100), pSlideDown)
                );
        }
        return binValueList;
    }

    /**
     * Packs a value under a command code. Up to 4095 it is one word, value plus code. Above that,
     * a pExt word carries the low 12 bits and the command word carries bits 12 to 23, covering
     * values up to 0xFFFFFF. Example: 1234567 = 0x12D687 with pFreq gives 0xE687, then 0xA12D.
     * Each emitted word is added to chksum.
     */
    private List<Character> checkInfValue(int infValue, char commandCode) {
        List<Character> checkedValueList = new ArrayList<Character>();

        char highBytes = (char) ((infValue & 0xFFF000) >> 12);
        char lowBytes = (char) (infValue & 4095);
        if (infValue > infMaxSize) {
            checkedValueList.add((char) (lowBytes + pExt));
            chksum += (char) (lowBytes + pExt);
            checkedValueList.add((char) (highBytes + commandCode));
            chksum += (char) (highBytes + commandCode);
        } else {
            checkedValueList.add((char) (infValue + commandCode));
            chksum += (char) (infValue + commandCode);
        }

        return checkedValueList;
    }
}
