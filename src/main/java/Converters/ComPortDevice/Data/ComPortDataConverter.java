/*
 * Converts between the application's models and the byte structures sent to and read from the
 * device over the COM port. Outgoing commands are framed by getByteArrayByCommand as a 20-byte
 * header followed by the payload, using additive checksums from calculateCrc. For program and
 * complex models, fillNamesArray places each name at a byte offset after the fixed part. Incoming
 * bodies are turned back into models. On the sweeper path, each channel's commands go through
 * commandItemDataToModel_CT4, and the three channel lists are joined into one frequency row per
 * index. The current I18N locale chooses which stored name is shown.
 */
package Converters.ComPortDevice.Data;

import Converters.ComPortDevice.Enums.CommandType;
import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Models.ComplexItemBody;
import Converters.ComPortDevice.Models.FrequencyItemData;
import Converters.ComPortDevice.Models.ProgramItemBody;
import Converters.ComPortDevice.Models.Sweeper_CT.CommandItemData;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;

import Data.Helpers.FrequencyModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.BaseItemsManager;
import Helpers.I18N;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс для работы с данными полученными от устройства.
 * Преобразовывает набор байтов от устройства в понятные данные.
 */
public class ComPortDataConverter {

    /**
     * A finish value exactly equal to this is written as "0.0" when a frequency range string is
     * built.
     */
    public static final double MinFrequencyValue = 100;

    /**
     * Метод для упаковки данных, которые нужно отправить устройству.
     *
     * @param commandByte код команды.
     * @param data        набор байтов для отправки.
     * @return упакованный массив байтов, готовых к отправке устройству.
     */
    public static byte[] getByteArrayByCommand(byte commandByte, byte[] data, byte[] parameters) {
        // Frame layout: byte 0 is zero, byte 1 is the command, the marker starts at offset 2,
        // bytes 4-5 hold the total length, bytes 6-15 hold PackData, bytes 16-19 hold the header
        // checksum, and the payload starts at 20. A 5-byte payload gives a 25-byte frame.
        byte[] bytesArray = new byte[20 + data.length];
        bytesArray[0] = 0;
        bytesArray[1] = commandByte;
        // The length is written at offset 4 right after this copy, so any marker bytes past offset
        // 3 would be overwritten.
        System.arraycopy(PackCommand.marker, 0, bytesArray, 2, PackCommand.marker.length);
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The total frame length is stored as a little-endian char, so 25 becomes 0x19 0x00;
        // lengths above 65535 wrap.
        System.arraycopy(byteBuffer.putChar((char) (bytesArray.length)).array(), 0, bytesArray, 4, 2);
        PackData packData = new PackData();
        packData.setBufferLength((char) (data.length));
        // Only a parameter array of exactly three bytes is applied; null or any other length
        // leaves PackData's defaults in place.
        if (parameters != null) {
            if (parameters.length == 3) {
                packData.setCommandCode(parameters[0]);
                packData.setDopDt(parameters[1]);
                packData.setDopDt_2(parameters[2]);
            }
        }
        packData.setBufferCrc(calculateCrc(data));
        System.arraycopy(packData.getBytes(), 0, bytesArray, 6, 10);
        // The checksum is taken before the payload is copied in, so bytes 16 onward are still
        // zero. It therefore covers only the first 16 header bytes; copying data first would add
        // the payload to the sum.
        int crc = calculateCrc(bytesArray);
        byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(byteBuffer.putInt(crc).array(), 0, bytesArray, 16, 4);
        System.arraycopy(data, 0, bytesArray, 20, data.length);
        return bytesArray;
    }

    /**
     * Метод для вычисления контрольной суммы для байтового массива.
     * Вспомогательный метод для получения контрольной суммы.
     *
     * @param bytes массив байтов для подсчета контрольной суммы.
     * @return контрольная сумма.
     */
    private static int calculateCrc(byte[] bytes) {
        // Sums every byte as an unsigned value, so {0xFF, 0x01} gives 255 + 1 = 256. An empty
        // array gives 0, and very long inputs wrap on int overflow.
        int crc = 0;
        for (byte aByte : bytes) {
            int uByte = aByte & 0xFF;
            crc += uByte;
        }
        return crc;
    }

    /**
     * Метод для преобразования программы во внутреннюю структуру для отправки устройству.
     *
     * @param programModel модель программы.
     * @return - внутренняя структура хранения программы.
     */
    public static ProgramItemBodySweeper programModelToBodyItemSweeper(ProgramModel programModel, String deviceName, int fwVersion) {
        ProgramItemBodySweeper programItemBody = new ProgramItemBodySweeper();
        programItemBody.setNameArrayLength(programModel.getNamesArray().length);
        // Name strings are laid out after the fixed-size part, whose size depends on how many
        // names there are.
        char currentNameOffset = (char) ProgramItemBody.getMainItemSize(programModel.getNamesArray().length);
        currentNameOffset = fillNamesArray(programItemBody, programModel.getNamesArray(), currentNameOffset);
        // Frequencies are added only for "SWEEPER_CT_3"; any other device name yields a body with
        // names but a frequency count of zero.
        if (deviceName.equals("SWEEPER_CT_3")) {
            programItemBody.addFrequenciesThreeChannels(programModel.getChildList());
        }
        // Frequency data begins where the last name ends, and the full size is computed from that
        // same offset.
        programItemBody.setFreqOffset(currentNameOffset);
        programItemBody.setCountFreq((char) (programItemBody.getFrequencyCount()));
        programItemBody.calculateFullSize(currentNameOffset);
        return programItemBody;
    }

    public static ComplexItemBody complexModelToBodyItem(ComplexModel complexModel) {
        ComplexItemBody complexItemBody = new ComplexItemBody();
        complexItemBody.setNameArrayLength(complexModel.getNamesArray().length);
        char currentNameOffset = (char) ComplexItemBody.getMainItemSize(complexModel.getNamesArray().length);
        currentNameOffset = fillNamesArray(complexItemBody, complexModel.getNamesArray(), currentNameOffset);
        // The complex body has no frequency section, so its size is simply the end of the names
        // area.
        complexItemBody.setSize(currentNameOffset);
        return complexItemBody;
    }

    /**
     * Assigns each name a byte offset and advances the running offset by the name's UTF-8 length
     * plus one. Starting at 40 with names "ab", "" and "Привет", the offsets are 40, 0 and 43, and
     * the returned offset is 56. Empty names get offset 0 and take no space; a null name throws on
     * isEmpty. The char offset wraps past 65535.
     */
    private static char fillNamesArray(ComplexItemBody itemBody, String[] names, char currentNameOffset) {
        for (int i = 0; i < names.length; i++) {
            String currentName = names[i];
            if (currentName.isEmpty()) {
                itemBody.getNamesOffsets()[i] = 0;
            } else {
                itemBody.getNamesOffsets()[i] = currentNameOffset;
                int currentNameLength = currentName.getBytes(StandardCharsets.UTF_8).length;
                currentNameOffset = (char) (currentNameOffset + currentNameLength + 1);
            }
            itemBody.getNames()[i] = currentName;
        }
        return currentNameOffset;
    }

    /**
     * Метод для получения внутреннего типа структуры хранения частоты от модели для частоты.
     *
     * @param frequencyModel модель частоты.
     * @return внутренний тип структуры хранения частоты.
     */
    private static FrequencyItemData frequencyModelToBodyItem(FrequencyModel frequencyModel) {
        FrequencyItemData frequencyItemData = new FrequencyItemData();
        double startValue = 0;
        double finishValue = 0;
        long duration = frequencyModel.getMainDuration();
        if (frequencyModel.getFirstChannelValue().equals(frequencyModel.getSecondChannelValue())) {
            startValue = FrequencyModelService.getSecondChannelDoubleValue(frequencyModel);
            finishValue = FrequencyModelService.getSecondChannelRangeValue(frequencyModel);
        }
        return frequencyItemData;
    }

    /**
     * Метод для получения модели для частоты от внутреннего типа структуры хранения частоты.
     *
     * @param frequencyItemData внутренний тип структуры хранения частоты.
     * @return модель частоты.
     */
    private static FrequencyModel frequencyBodyItemToModel(FrequencyItemData frequencyItemData) {
        // Builds the value string as "start" or "start-finish". With start 10.0 and finish 20.0
        // this gives "10.0-20.0", with finish 100 it gives "10.0-0.0", and with finish 0 or less
        // it gives just "10.0".
        String fValue = String.valueOf(frequencyItemData.getStartValue());
        if (frequencyItemData.getFinishValue() > 0) {
            if (frequencyItemData.getFinishValue() == MinFrequencyValue) {
                fValue = fValue + "-" + "0.0";
            } else {
                fValue = fValue + "-" + String.valueOf(frequencyItemData.getFinishValue());
            }
        }
        // The same value is placed in all three channels, and the duration is divided by 1000 for
        // each of them.
        FrequencyModel frequencyModel = new FrequencyModel(fValue, fValue, fValue, frequencyItemData.getDuration() / 1000, frequencyItemData.getDuration() / 1000, frequencyItemData.getDuration() / 1000);
        frequencyModel.setOutputTypeThirdChannelValue(4);
        frequencyModel.setPolarityValue(0);
        return frequencyModel;
    }

    private static FrequencyModel commandItemDataToModel_CT4(CommandItemData commandItemData, byte channelNumber) {
        // Пауза с командой 7 на втором и третьем каналах пропускается
        if (channelNumber == 2 || channelNumber == 3) {
            if (commandItemData.getByteOptions().isPause()) {
                if ((commandItemData.getCommandType() == CommandType.CHANNEL2_ELECTRODE)) {
                    return null;
                }
            }
        }
        FrequencyItemData frequencyItemData = commandItemData.getFrequencyItemData();
        String fValue = String.valueOf(frequencyItemData.getStartValue());
        if (frequencyItemData.getFinishValue() > 0) {
            // Unlike frequencyBodyItemToModel, an equal start and finish produce a single value
            // rather than a range, and the duration is taken as is, not divided by 1000.
            if (frequencyItemData.getStartValue() != frequencyItemData.getFinishValue()) {
                if (frequencyItemData.getFinishValue() == MinFrequencyValue) {
                    fValue = fValue + "-" + "0.0";
                } else {
                    fValue = fValue + "-" + frequencyItemData.getFinishValue();
                }
            }
        }
        FrequencyModel frequencyModel = new FrequencyModel(fValue, fValue, fValue, frequencyItemData.getDuration(), frequencyItemData.getDuration(), frequencyItemData.getDuration());

        switch (commandItemData.getCommandType()) {
            case CommandType.CHANNEL1_POSITIVE:
                frequencyModel.setPolarityValue(0);
                break;
            case CommandType.CHANNEL1_NEGATIVE:
                frequencyModel.setPolarityValue(1);
                break;
            case CommandType.CHANNEL1_BIPOLAR:
                frequencyModel.setPolarityValue(2);
                break;
            case CommandType.CHANNEL2_ELECTRODE:
                frequencyModel.setOutputTypeSecondChannelValue(0);
                break;
            case CommandType.CHANNEL2_MODULATION:
                frequencyModel.setOutputTypeSecondChannelValue(0);
                frequencyModel.setModulationValue(true);
                break;
            // The inductor commands zero the first and second channel values and durations.
            // Because this runs before the pause check below, a pause on these commands gets a
            // pause value of 0.
            case CommandType.CHANNEL3_INDUCTOR_INTERNAL:
                frequencyModel.setFirstChannelValue("0");
                frequencyModel.setSecondChannelValue("0");
                frequencyModel.setFirstChannelDuration(0);
                frequencyModel.setSecondChannelDuration(0);
                frequencyModel.setOutputTypeThirdChannelValue(3);
                break;
            case CommandType.CHANNEL3_INDUCTOR_EXTERNAL:
                frequencyModel.setFirstChannelValue("0");
                frequencyModel.setSecondChannelValue("0");
                frequencyModel.setFirstChannelDuration(0);
                frequencyModel.setSecondChannelDuration(0);
                frequencyModel.setOutputTypeThirdChannelValue(1);
                break;
            case CommandType.NOT_DRAW:
                frequencyModel.setOutputTypeSecondChannelValue(5);
                break;
        }
        // A pause takes its length from the first channel duration as set after the switch.
        if (commandItemData.getByteOptions().isPause()) {
            frequencyModel.setPauseValue(frequencyModel.getFirstChannelDuration());
        }
        return frequencyModel;
    }

    private static ProgramModel programBodyItemToModelSweeperThreeChannels_CT4(ProgramItemBodySweeper programItemBody) {
        ProgramModel programModel = new ProgramModel("");
        programModel.setNamesArray(programItemBody.getNames());
        // The name for the current locale is used; if it is empty, the first non-empty name in the
        // array takes its place.
        String currentName = programModel.getNamesArray()[Languages.getLanguageIndex(I18N.getLocale())];
        if (currentName.isEmpty()) {
            for (String name : programModel.getNamesArray()) {
                if (!name.isEmpty()) {
                    currentName = name;
                    break;
                }
            }
        }
        programModel.setName(currentName);
        programModel.setLocaleName(currentName);
        List<FrequencyModel> channel1FrequencyList = new ArrayList<>();
        List<FrequencyModel> channel2FrequencyList = new ArrayList<>();
        List<FrequencyModel> channel3FrequencyList = new ArrayList<>();
        FrequencyModel tempFrequency;
        for (CommandItemData commandItem : programItemBody.getChannel1CommandsList()) {
            tempFrequency = ComPortDataConverter.commandItemDataToModel_CT4(commandItem, (byte) 1);
            if (tempFrequency != null) {
                // Channel 1 entries with polarity 5 and channel 3 entries with third output type 5
                // are dropped before merging, which shifts the later entries up by one index.
                if (tempFrequency.getPolarityValue() != 5) {
                    channel1FrequencyList.add(tempFrequency);
                }
            }
        }
        for (CommandItemData commandItem : programItemBody.getChannel2CommandsList()) {
            tempFrequency = ComPortDataConverter.commandItemDataToModel_CT4(commandItem, (byte) 2);
            if (tempFrequency != null) {
                channel2FrequencyList.add(tempFrequency);
            }
        }
        for (CommandItemData commandItem : programItemBody.getChannel3CommandsList()) {
            tempFrequency = ComPortDataConverter.commandItemDataToModel_CT4(commandItem, (byte) 3);
            if (tempFrequency != null) {
                if (tempFrequency.getOutputTypeThirdChannelValue() != 5) {
                    channel3FrequencyList.add(tempFrequency);
                }
            }
        }
        // Rows are built up to the longest channel list. With sizes 3, 5 and 2 there are 5 rows;
        // rows 3-4 have no channel 1 data and rows 2-4 have no channel 3 data, so those fields
        // keep FrequencyModel's defaults.
        int maxArraySize = channel1FrequencyList.size() > channel2FrequencyList.size() ? channel1FrequencyList.size() : channel2FrequencyList.size();
        maxArraySize = maxArraySize > channel3FrequencyList.size() ? maxArraySize : channel3FrequencyList.size();
        for (int i = 0; i < maxArraySize; i++) {
            FrequencyModel frequencyModel = new FrequencyModel();
            if (i < channel1FrequencyList.size()) {
                frequencyModel.setFirstChannelValue(channel1FrequencyList.get(i).getFirstChannelValue());
                frequencyModel.setFirstChannelDuration(channel1FrequencyList.get(i).getFirstChannelDuration());
                frequencyModel.setPolarityValue(channel1FrequencyList.get(i).getPolarityValue());

                frequencyModel.setModulationValue(channel1FrequencyList.get(i).getModulationValue());
                frequencyModel.setSlideValue(channel1FrequencyList.get(i).getSlideValue());

                frequencyModel.setPauseValue(channel1FrequencyList.get(i).getPauseValue());
            }
            if (i < channel2FrequencyList.size()) {
                frequencyModel.setSecondChannelValue(channel2FrequencyList.get(i).getSecondChannelValue());
                frequencyModel.setSecondChannelDuration(channel2FrequencyList.get(i).getSecondChannelDuration());
                frequencyModel.setOutputTypeSecondChannelValue(channel2FrequencyList.get(i).getOutputTypeSecondChannelValue());

                frequencyModel.setSlideSecondValue(channel2FrequencyList.get(i).getSlideSecondValue());
            }
            if (i < channel3FrequencyList.size()) {
                frequencyModel.setThirdChannelValue(channel3FrequencyList.get(i).getThirdChannelValue());
                frequencyModel.setThirdChannelDuration(channel3FrequencyList.get(i).getThirdChannelDuration());
                frequencyModel.setOutputTypeThirdChannelValue(channel3FrequencyList.get(i).getOutputTypeThirdChannelValue());

                frequencyModel.setSlideThirdValue(channel3FrequencyList.get(i).getSlideThirdValue());
            }
            // A row with a pause and a positive value on the first or second channel is given
            // polarity 3, which replaces the polarity copied from channel 1.
            if (frequencyModel.getPauseValue() > 0) {
                if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > 0 || FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0) {
                    frequencyModel.setPolarityValue(3);
                }
            }
            programModel.getChildList().add(frequencyModel);
        }
        // The merged list is passed through BaseItemsManager, and its result replaces the child
        // list.
        programModel.setChildList(BaseItemsManager.checkFrequencyListByDifferentDurationReverse(programModel.getChildList()));
        return programModel;
    }

    /**
     * Метод для получения модели для программы от внутреннего типа структуры хранения программы.
     *
     * @param programItemBody внутренний тип структуры хранения программы.
     * @return модель программы.
     */
    private static ProgramModel programBodyItemToModel(ProgramItemBody programItemBody) {
        ProgramModel programModel = new ProgramModel("");
        programModel.setNamesArray(programItemBody.getNames());
        // There is no fallback here: an empty name for the current locale stays empty.
        programModel.setName(programModel.getNamesArray()[Languages.getLanguageIndex(I18N.getLocale())]);
        for (FrequencyItemData frequency : programItemBody.getFrequencyItemDataList()) {
            programModel.getChildList().add(ComPortDataConverter.frequencyBodyItemToModel(frequency));
        }
        return programModel;
    }

    /**
     * Метод для получения модели для набора программ от внутреннего типа структуры хранения набора программ.
     *
     * @param programItemBodyList внутренний тип структуры хранения набора программ.
     * @return модель набора программ.
     */
    public static List<ProgramModel> programBodyItemListToModel(List<ProgramItemBody> programItemBodyList) {
        List<ProgramModel> programModelList = new ArrayList<>();
        // Ids are assigned in list order starting at 0; the counter is a short.
        short counter = 0;
        for (ProgramItemBody itemBody : programItemBodyList) {
            ProgramModel programModel = programBodyItemToModel(itemBody);
            programModel.setId(counter);
            counter++;
            programModelList.add(programModel);
        }
        return programModelList;
    }

    public static List<ProgramModel> programBodyItemListToModelSweeper(List<ProgramItemBodySweeper> programItemBodyList, String deviceName, int fwVersion) {
        List<ProgramModel> programModelList = new ArrayList<>();
        for (ProgramItemBodySweeper itemBody : programItemBodyList) {
            // Only "SWEEPER_CT_3" is converted; for any other device name the returned list is
            // empty.
            if (deviceName.equals("SWEEPER_CT_3")) {
                programModelList.add(programBodyItemToModelSweeperThreeChannels_CT4(itemBody));
            }
        }
        return programModelList;
    }

    public static ComplexModel complexBodyItemToModel(ComplexItemBody complexItemBody) {
        ComplexModel complexModel = new ComplexModel();
        complexModel.setNamesArray(complexItemBody.getNames());
        // The display name falls back to the first non-empty name, but the locale name set below
        // takes the locale entry unchanged, even when it is empty.
        String currentName = complexModel.getNamesArray()[Languages.getLanguageIndex(I18N.getLocale())];
        if (currentName.isEmpty()) {
            for (String name : complexModel.getNamesArray()) {
                if (!name.isEmpty()) {
                    currentName = name;
                    break;
                }
            }
        }
        complexModel.setName(currentName);
        complexModel.setLocaleName(complexModel.getNamesArray()[Languages.getLanguageIndex(I18N.getLocale())]);
        // The file number is used both as the id and as the order number.
        complexModel.setId((int) complexItemBody.getNumberFile());
        complexModel.setFullTime(complexItemBody.getFullTime());
        complexModel.setChildCount(complexItemBody.getCountFreq());
        complexModel.setOrderNumber((int) complexItemBody.getNumberFile());
        return complexModel;
    }

    public static List<BaseItem<?>> complexBodyItemListToModel(List<ComplexItemBody> complexItemBodyList) {
        List<BaseItem<?>> complexModelsList = new ArrayList<>();
        for (ComplexItemBody itemBody : complexItemBodyList) {
            complexModelsList.add(ComPortDataConverter.complexBodyItemToModel(itemBody));
        }
        return complexModelsList;
    }
}
