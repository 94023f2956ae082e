/*
 * Turns a list of frequency models into up to three per-channel command lists and serialises them,
 * with the base item bytes, into one program item. addFrequenciesThreeChannels fills the lists and
 * sets the full time. calculateFullSize and getBytes both derive sizes and channel offsets from
 * those same lists, so they agree only when called after the lists are final. The file parser also
 * fills the lists directly, and the getters hand out the live lists.
 */
package Converters.ComPortDevice.Models.Sweeper_CT;

import Converters.ComPortDevice.Enums.CommandType;
import Converters.ComPortDevice.Models.ComplexItemBody;

import Data.Helpers.FrequencyModelService;
import Data.Models.FrequencyModel;

import Helpers.BaseItemsManager;
import Helpers.JavaBinConverter;
import Helpers.StaticHelpers;

import java.util.ArrayList;
import java.util.List;

public class ProgramItemBodySweeper extends ComplexItemBody{

    /**
     * Each list holds one command per frequency model whose duration on that channel is above
     * zero. An empty list means the channel is left out of the item bytes and gets offset 0.
     */
    List<CommandItemData> channel1CommandsList = new ArrayList<>();
    List<CommandItemData> channel2CommandsList = new ArrayList<>();
    List<CommandItemData> channel3CommandsList = new ArrayList<>();

    /**
     * Parses the base item block through the superclass; the channel lists stay empty until
     * commands are added.
     */
    public ProgramItemBodySweeper(byte[] buffer, int namesSize) {
        super(buffer, namesSize);
    }

    public ProgramItemBodySweeper() {
    }

    /**
     * Builds commands for all three channels from each model in turn, so each channel keeps the
     * model order. A model with zero duration on a channel adds nothing to that channel. Commands
     * are appended, so calling this twice doubles the lists.
     */
    public void addFrequenciesThreeChannels(List<FrequencyModel> frequencyModelList){
        // The loop walks the list returned by the helper, not the argument.
        frequencyModelList = BaseItemsManager.fillZeroDurationsThreeChannels(frequencyModelList);
        for(int i = 0; i < frequencyModelList.size(); i++){
            FrequencyModel frequencyModel = frequencyModelList.get(i);

            if(frequencyModel.getFirstChannelDuration() > 0){
                double rangeValue = FrequencyModelService.getFirstChannelRangeValue(frequencyModel);
                double freqValue =  FrequencyModelService.getFirstChannelDoubleValue(frequencyModel);

                boolean slideFlag = false;

                byte slideValue = 0;
                Integer currentSlideValue = frequencyModel.getSlideValue();
                // With a slide percent above zero, the start frequency is lowered by a percent
                // step and the range end is raised by one. Both are rounded to two decimals, and
                // each step is at least 0.01. Example: frequency 10.00 with a step of 0.50 and no
                // range gives start 9.50 and end 10.50.
                if(currentSlideValue > 0){
                    double slideFreqStep = StaticHelpers.calculatePercent(freqValue, currentSlideValue);
                    if(slideFreqStep < 0.01){
                        slideFreqStep = 0.01;
                    }
                    // A range of -1 means the model has none, so one is built from the frequency
                    // and the slide flag stays false. Only a real range sets the flag.
                    if(rangeValue == -1){
                        // %.2f formats with the default locale, which may use a comma as decimal
                        // separator; the replace lets parseDouble read it.
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (freqValue + slideFreqStep)).replace(",", ".")
                        );
                    }else{
                        double slideStep = StaticHelpers.calculatePercent(rangeValue, currentSlideValue);
                        if(slideStep < 0.01){
                            slideStep = 0.01;
                        }
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (rangeValue + slideStep)).replace(",", ".")
                        );

                        slideFlag = true;
                    }
                    freqValue = Double.parseDouble(
                            String.format("%.2f", (freqValue - slideFreqStep)).replace(",", ".")
                    );

                    slideValue = currentSlideValue.byteValue();
                }

                CommandItemData commandItemData = new CommandItemData(freqValue, rangeValue, frequencyModel.getFirstChannelDuration(), slideValue);

                // Polarity maps onto the command type by adding 4, so polarity 1 gives type 5.
                // Polarities 3 and 5 are turned into a pause just below.
                byte currentCommandType = (byte) (frequencyModel.getPolarityValue() + 4);

                if(frequencyModel.getPolarityValue() == 3 || frequencyModel.getPolarityValue() == 5){
                    currentCommandType = CommandType.CHANNEL_PAUSE;
                    commandItemData.getByteOptions().setPause(true);
                }



                commandItemData.setCommandType(currentCommandType);

                // Modulation and slide are stored as option bits of the same command. Channel 1
                // uses setSlide, while channels 2 and 3 use setSlide2 and setSlide3.
                commandItemData.byteOptions.setModulation(frequencyModel.getModulationValue());
                commandItemData.byteOptions.setSlide(slideFlag);

                channel1CommandsList.add(commandItemData);
            }

            if(frequencyModel.getSecondChannelDuration() > 0){

                double rangeValue = FrequencyModelService.getSecondChannelRangeValue(frequencyModel);
                double freqValue =  FrequencyModelService.getSecondChannelDoubleValue(frequencyModel);

                boolean slideFlag = false;

                byte slideValue = 0;
                Integer currentSlideValue = frequencyModel.getSlideSecondValue();
                if(currentSlideValue > 0){
                    double slideFreqStep = StaticHelpers.calculatePercent(freqValue, currentSlideValue);
                    if(slideFreqStep < 0.01){
                        slideFreqStep = 0.01;
                    }
                    if(rangeValue == -1){
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (freqValue + slideFreqStep)).replace(",", ".")
                        );
                    }else{
                        double slideStep = StaticHelpers.calculatePercent(rangeValue, currentSlideValue);
                        if(slideStep < 0.01){
                            slideStep = 0.01;
                        }
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (rangeValue + slideStep)).replace(",", ".")
                        );

                        slideFlag = true;
                    }
                    freqValue = Double.parseDouble(
                            String.format("%.2f", (freqValue - slideFreqStep)).replace(",", ".")
                    );

                    slideValue = currentSlideValue.byteValue();
                }

                CommandItemData commandItemData = new CommandItemData(freqValue, rangeValue, frequencyModel.getSecondChannelDuration(), slideValue);

                // Channel 2 starts as an electrode command and output type 5 turns it into a
                // pause. Modulation is checked afterwards, so it replaces the type even for a
                // pause, while the pause option bit stays set.
                byte commandType = CommandType.CHANNEL2_ELECTRODE;

                if(
                        frequencyModel.getOutputTypeSecondChannelValue() == 5 ||
                                frequencyModel.getOutputTypeSecondChannelValue() == 5
                ){
                    commandType = CommandType.CHANNEL_PAUSE;
                    commandItemData.byteOptions.setPause(true);
                }


                if(frequencyModel.getModulationValue()){
                    commandType = CommandType.CHANNEL2_MODULATION; // если модуляция
                }


                commandItemData.setCommandType(commandType);
                commandItemData.byteOptions.setSlide2(slideFlag);

                channel2CommandsList.add(commandItemData);
            }

            if(frequencyModel.getThirdChannelDuration() > 0){


                double rangeValue = FrequencyModelService.getThirdChannelRangeValue(frequencyModel);
                double freqValue =  FrequencyModelService.getThirdChannelDoubleValue(frequencyModel);

                boolean slideFlag = false;

                byte slideValue = 0;
                Integer currentSlideValue = frequencyModel.getSlideThirdValue();
                if(currentSlideValue > 0){
                    double slideFreqStep = StaticHelpers.calculatePercent(freqValue, currentSlideValue);
                    if(slideFreqStep < 0.01){
                        slideFreqStep = 0.01;
                    }
                    if(rangeValue == -1){
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (freqValue + slideFreqStep)).replace(",", ".")
                        );
                    }else{
                        double slideStep = StaticHelpers.calculatePercent(rangeValue, currentSlideValue);
                        if(slideStep < 0.01){
                            slideStep = 0.01;
                        }
                        rangeValue = Double.parseDouble(
                                String.format("%.2f", (rangeValue + slideStep)).replace(",", ".")
                        );

                        slideFlag = true;
                    }
                    freqValue = Double.parseDouble(
                            String.format("%.2f", (freqValue - slideFreqStep)).replace(",", ".")
                    );

                    slideValue = currentSlideValue.byteValue();
                }

                CommandItemData commandItemData = new CommandItemData(freqValue, rangeValue, frequencyModel.getThirdChannelDuration(), slideValue);

                // Channel 3 becomes a pause when its output type is 5 or its frequency is 0.
                // Output type 1 is checked last and switches to the external inductor type, so it
                // wins over a pause type but leaves the pause bit as it was.
                byte commandType = CommandType.CHANNEL3_INDUCTOR_INTERNAL;

                if(
                        frequencyModel.getOutputTypeThirdChannelValue() == 5 ||
                                FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) == 0 ||
                                frequencyModel.getOutputTypeThirdChannelValue() == 5
                ){
                    commandType = CommandType.CHANNEL_PAUSE;
                    commandItemData.getByteOptions().setPause(true);
                }



                commandItemData.byteOptions.setSlide3(slideFlag);

                if(frequencyModel.getOutputTypeThirdChannelValue() == 1){
                    commandItemData.byteOptions.setInductorExternal(true); // внешняя индуктивность -- тип команды 0xA
                    commandType = CommandType.CHANNEL3_INDUCTOR_EXTERNAL;
                }

                commandItemData.setCommandType(commandType);

                channel3CommandsList.add(commandItemData);
            }

        }

        System.out.println("First channel: " + channel1CommandsList + "\nChannel 2: " + channel2CommandsList + "\nChannel 3: " + channel3CommandsList);



        // Full time is the longest channel total rather than the sum, taken from the lists just
        // built.
        setFullTime(calculateFullTimeThreeChannels());
    }

    /**
     * Item size is the name offset plus a 14-byte frequency head, plus 2 marker bytes and (n + 1)
     * * 12 command bytes for each non-empty channel. Example: offset 100 with three channel-1
     * commands and the other channels empty gives 100 + 14 + 48 + 2 = 164. This must follow the
     * same empty-channel rules as getBytes, or the stored size won't match the written bytes.
     */
    public void calculateFullSize(char codeNameOffset){ // Для Трех каналов

        long size = codeNameOffset + 14; // длина до массива команд 1 канала или если 1 канала нет то до 2 канала или до 3 канала, и того 14
        if(!channel1CommandsList.isEmpty()){
            size = size + (12 * channel1CommandsList.size() + 12) + 2; // overrun 0x1357 (короткое) +  добавляем 12 из за того что после окончания чтения команд идет нулевая 12 длиной команда
        }
        if(!channel2CommandsList.isEmpty()){
            size = size + (12 * channel2CommandsList.size() + 12) + 2; // overrun 0x1357 (короткое) + добавляем 12 из за того что после окончания чтения команд идет нулевая 12 длиной команда
        }
        if(!channel3CommandsList.isEmpty()){
            size = size + (12 * channel3CommandsList.size() + 12) + 2; // добавляем 12 из за того что после окончания чтения команд идет нулевая 12 длиной команда
        }

        setSize(size);
    }

    /**
     * Appends a frequency head of channel offsets to the base item bytes. Then, for each non-empty
     * channel, it writes the marker, the commands and a 12-byte terminator command.
     */
    @Override
    public byte[] getBytes() {
        List<Byte> byteList = new ArrayList<>();
        JavaBinConverter.addByteArrayToList(byteList, super.getBytes());

        FrequencyListHeadData frequencyListHeadData = new FrequencyListHeadData();

        // Смещения каналов: пустой канал получает смещение 0

        long currentOffset = 0;

        // Offsets count from the start of the frequency head. 14 points just past it, matching the
        // 2-byte marker and three 4-byte offsets that the parser reads.
        if(!channel1CommandsList.isEmpty()){
            frequencyListHeadData.setChannel1_offset(14);
        }

        currentOffset = frequencyListHeadData.getChannel1_offset();

        // A non-empty channel takes 2 marker bytes plus (n + 1) * 12 bytes, the extra 12 being its
        // terminator. Example: three channel-1 commands put channel 2 at 14 + 2 + 48 = 64; two
        // channel-2 commands then put channel 3 at 64 + 2 + 36 = 102.
        if(currentOffset > 0){
            currentOffset = currentOffset + 2 + ((channel1CommandsList.size() + 1) * 12);
        }


        if(!channel2CommandsList.isEmpty()){

            if(currentOffset == 0){
                // Если 1 канал пустой и соответственно 1 канал оффсет 0 тогда 2 канал 14 и следующий + size()
                frequencyListHeadData.setChannel2_offset(14);
                currentOffset += frequencyListHeadData.getChannel2_offset();
            }else{
                // Если 1 канал не пустой и канала оффсет больше 0 тогда текущий оффсет
                // кладем в оффсет 2 канала
                frequencyListHeadData.setChannel2_offset(currentOffset);
            }

        }


        if(frequencyListHeadData.getChannel2_offset() > 0){
            currentOffset = currentOffset + 2 + ((channel2CommandsList.size() + 1) * 12);
        }


        if(!channel3CommandsList.isEmpty()){

            if(currentOffset == 0){
                // This branch runs only when channels 1 and 2 are both empty, so channel 3 starts
                // right after the head.
                frequencyListHeadData.setChannel3_offset(14);
            }else{
                frequencyListHeadData.setChannel3_offset(currentOffset);
            }

        }


        JavaBinConverter.addByteArrayToList(byteList, frequencyListHeadData.getBytes());

        if(!channel1CommandsList.isEmpty()){
            JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes((char) 0x1357)); // Добавление кода для старта отрисовки для 1
        }

        for(CommandItemData i: channel1CommandsList){
            JavaBinConverter.addByteArrayToList(byteList, i.getBytes());
        }

        // One zero command instance serves as the terminator for channels 1 and 2. Channel 1
        // writes it before any flag can be set on it.
        CommandItemData zeroCommand = new CommandItemData();


        if(!channel1CommandsList.isEmpty()){
            JavaBinConverter.addByteArrayToList(byteList, zeroCommand.getBytes()); // Если есть хоть 1 команда значит обязана быть нулевая команда для окончание отрисовки 1
        }



        if(!channel2CommandsList.isEmpty()){
            JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes((char) 0x1357)); // Добавление кода для старта отрисовки для 2
        }

        for(CommandItemData i: channel2CommandsList){
            JavaBinConverter.addByteArrayToList(byteList, i.getBytes());
        }


        if(!channel2CommandsList.isEmpty()){ // если все команды 2 канала паузы, то нулевая команда с флагом завершения отрисовки

            // anyMatch is false only when every channel-2 command has the pause bit, and only then
            // does the terminator get the draw-finish bit.
            if(channel2CommandsList.stream().anyMatch(item -> !item.getByteOptions().isPause())){
                JavaBinConverter.addByteArrayToList(byteList, zeroCommand.getBytes());
            }else{
                zeroCommand.getByteOptions().setDrawFinish(true);
                JavaBinConverter.addByteArrayToList(byteList, zeroCommand.getBytes());
            }

        }



        if(!channel3CommandsList.isEmpty()){
            JavaBinConverter.addByteArrayToList(byteList, JavaBinConverter.fromCharToBytes((char) 0x1357)); // Добавление кода для старта отрисовки для 3
        }


        for(CommandItemData i: channel3CommandsList){
            JavaBinConverter.addByteArrayToList(byteList, i.getBytes());
        }

        if(!channel3CommandsList.isEmpty()){
            // A fresh instance keeps a draw-finish bit set for channel 2 out of channel 3's
            // terminator.
            zeroCommand = new CommandItemData();
            JavaBinConverter.addByteArrayToList(byteList, zeroCommand.getBytes()); // ставим нулевую завершающую команду если 3 канал не был пуст
        }



        return JavaBinConverter.byteListToArray(byteList);
    }

    /**
     * Returns the length of the longest channel list, so lists of 4, 2 and 0 commands give 4.
     */
    public int getFrequencyCount(){

        int channel1_size = channel1CommandsList.size();
        int channel2_size = channel2CommandsList.size();
        int channel3_size = channel3CommandsList.size();

        int tempSizeValue = Math.max(channel1_size, channel2_size);
        return Math.max(tempSizeValue, channel3_size);
    }

    /**
     * Sums the durations per channel and returns the largest total, so totals of 60, 45 and 0 give
     * 60. An empty list contributes 0.
     */
    public long calculateFullTimeThreeChannels(){
        long channel1_time = channel1CommandsList.stream().mapToLong(item -> item.frequencyItemData.getDuration()).sum();
        long channel2_time = channel2CommandsList.stream().mapToLong(item -> item.frequencyItemData.getDuration()).sum();
        long channel3_time = channel3CommandsList.stream().mapToLong(item -> item.frequencyItemData.getDuration()).sum();

        long tempTimeValue = Math.max(channel1_time, channel2_time);
        return Math.max(tempTimeValue, channel3_time);
    }

    /**
     * Returns the live list, so changes made by a caller alter what getBytes and the size methods
     * see.
     */
    public List<CommandItemData> getChannel1CommandsList() {
        return channel1CommandsList;
    }

    public List<CommandItemData> getChannel2CommandsList() {
        return channel2CommandsList;
    }

    public List<CommandItemData> getChannel3CommandsList() {
        return channel3CommandsList;
    }
}
