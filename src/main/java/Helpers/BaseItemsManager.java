/*
 * Merges and reshapes lists of FrequencyModel entries, each holding a value and a duration per
 * channel, so the channels step through packages on a shared timeline. compilingProgramModels zips
 * two programs into one, taking first-channel fields from one program and second-channel fields
 * from the other. The checkFrequencyListByDifferentDuration variants split or pad entries whose
 * channel durations differ, adding entries with value "0". fillZeroDurationsThreeChannels fills
 * zero durations up to each channel's last active entry, and
 * checkFrequencyListByDifferentDurationReverse folds adjacent entries back together. All methods
 * are static and share no state.
 */
package Helpers;

import Data.Helpers.ProgramModelService;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import java.util.ArrayList;
import java.util.List;

import static Data.Helpers.FrequencyModelService.getFirstChannelDoubleValue;
import static Data.Helpers.FrequencyModelService.getSecondChannelDoubleValue;

/**
 * Class helper - functionality for working with programs(list of FrequencyModel)
 */
public class BaseItemsManager {
    /**
     * Builds a new program, named "", with as many entries as the longer input has children. Past
     * the end of the shorter list, that channel's fields keep FrequencyModel's defaults. For
     * example, 3 electrode entries and 5 inductor entries give 5 entries, and entries 3 and 4 set
     * only the second channel. Every entry gets third-channel output type 3. The method also
     * changes the inputs: the program with the shorter total time gets its duration raised to the
     * longer one's.
     */
    public static ProgramModel compilingProgramModels(ProgramModel onElectrodesProgramModel, ProgramModel onInductorProgramModel) {
        ProgramModel resultProgramModel = new ProgramModel("");
        int maxFrequencyLength = Math.max(onElectrodesProgramModel.getChildList().size(), onInductorProgramModel.getChildList().size());
        // At most one of these two checks fires, and neither fires when the times are equal. Only
        // the shorter program's duration is overwritten.
        if (ProgramModelService.getProgramTimeSec(onElectrodesProgramModel) > ProgramModelService.getProgramTimeSec(onInductorProgramModel)) {
            onInductorProgramModel.setProgramDuration(ProgramModelService.getProgramTimeSec(onElectrodesProgramModel));
        }
        if (ProgramModelService.getProgramTimeSec(onElectrodesProgramModel) < ProgramModelService.getProgramTimeSec(onInductorProgramModel)) {
            onElectrodesProgramModel.setProgramDuration(ProgramModelService.getProgramTimeSec(onInductorProgramModel));
        }
        for (int i = 0; i < maxFrequencyLength; i++) {
            FrequencyModel frequencyModel = new FrequencyModel();
            if (i < onElectrodesProgramModel.getChildList().size()) {
                frequencyModel.setFirstChannelValue(onElectrodesProgramModel.getChildList().get(i).getFirstChannelValue());
                frequencyModel.setFirstChannelDuration(onElectrodesProgramModel.getChildList().get(i).getFirstChannelDuration());
            }
            if (i < onInductorProgramModel.getChildList().size()) {
                frequencyModel.setSecondChannelValue(onInductorProgramModel.getChildList().get(i).getSecondChannelValue());
                frequencyModel.setSecondChannelDuration(onInductorProgramModel.getChildList().get(i).getSecondChannelDuration());
            }
            frequencyModel.setOutputTypeThirdChannelValue(3);
            resultProgramModel.getChildList().add(frequencyModel);
        }
        // Order numbers follow list position, 0 to size-1, so they match the merge index.
        for (int i = 0; i < resultProgramModel.getChildList().size(); i++) {
            resultProgramModel.getChildList().get(i).setOrderNumber(i);
        }
        return resultProgramModel;
    }

    /**
     * Copies every entry in order. After an entry whose channel durations differ, it may insert an
     * extra entry that carries the remainder on the shorter channel with value "0" and gives the
     * longer channel a duration of 0. The original entry stays unchanged. For example, durations
     * (10, 4) give (10, 4) followed by (0, 6).
     */
    public static List<FrequencyModel> checkFrequencyListByDifferentDurationTest(List<FrequencyModel> frequencyModelList) {
        List<FrequencyModel> resultList = new ArrayList<>();
        // These hold the index of the last entry with a positive duration on each channel. They
        // start at 0, so if no entry qualifies, the check counter < 0 never holds and nothing is
        // inserted.
        int firstChannelLastIndex = 0;
        int secondChannelLastIndex = 0;
        for (int i = 0; i < frequencyModelList.size(); i++) {
            if (frequencyModelList.get(i).getFirstChannelDuration() > 0) {
                firstChannelLastIndex = i;
            }
            if (frequencyModelList.get(i).getSecondChannelDuration() > 0) {
                secondChannelLastIndex = i;
            }
        }
        int counter = 0;
        for (FrequencyModel frequencyModel : frequencyModelList) {
            resultList.add(new FrequencyModel(frequencyModel));
            if (frequencyModel.getFirstChannelDuration() != frequencyModel.getSecondChannelDuration()) {
                if (frequencyModel.getFirstChannelDuration() > frequencyModel.getSecondChannelDuration()) {
                    // Mean that need to fake the duration for the second channel
                    FrequencyModel frequencyTemp = new FrequencyModel(frequencyModel);
                    // The strict counter checks mean an entry at or after either channel's last
                    // active index is never padded. Because secondDuration > 0 and first > second,
                    // both durations are positive here.
                    if (frequencyModel.getSecondChannelDuration() > 0 && (counter < secondChannelLastIndex && counter < firstChannelLastIndex)) {
                        frequencyTemp.setSecondChannelDuration(frequencyModel.getFirstChannelDuration() - frequencyModel.getSecondChannelDuration());
                        frequencyTemp.setFirstChannelDuration(0);
                        frequencyTemp.setSecondChannelValue("0");
                        frequencyTemp.setOutputTypeSecondChannelValue(5);
                        resultList.add(frequencyTemp);
                    }
                }
                if (frequencyModel.getFirstChannelDuration() < frequencyModel.getSecondChannelDuration()) {
                    // Mean that need to fake the duration for the first channel
                    FrequencyModel frequencyTemp = new FrequencyModel(frequencyModel);
                    if (frequencyModel.getFirstChannelDuration() > 0 && (counter < firstChannelLastIndex && counter < secondChannelLastIndex)) {
                        frequencyTemp.setFirstChannelDuration(frequencyModel.getSecondChannelDuration() - frequencyModel.getFirstChannelDuration());
                        frequencyTemp.setSecondChannelDuration(0);
                        frequencyTemp.setFirstChannelValue("0");
                        frequencyTemp.setPolarityValue(5);
                        resultList.add(frequencyTemp);
                    }
                }
            }
            counter++;
        }
        return resultList;
    }

    /**
     * Unlike the Test variant, this splits an unequal entry into two. The first part has both
     * channels at the shorter duration. The second part has both channels at the difference, with
     * the shorter channel's value set to "0". For example, (10, 4) becomes (4, 4) and then (6, 6).
     * Entries with equal durations, and entries that fail the guards, are added as unchanged
     * copies.
     */
    public static List<FrequencyModel> checkFrequencyListByDifferentDuration(List<FrequencyModel> frequencyModelList) {
        List<FrequencyModel> resultList = new ArrayList<>();
        int firstChannelLastIndex = 0;
        int secondChannelLastIndex = 0;
        for (int i = 0; i < frequencyModelList.size(); i++) {
            if (frequencyModelList.get(i).getFirstChannelDuration() > 0) {
                firstChannelLastIndex = i;
            }
            if (frequencyModelList.get(i).getSecondChannelDuration() > 0) {
                secondChannelLastIndex = i;
            }
        }
        int counter = 0;
        for (FrequencyModel frequencyModel : frequencyModelList) {
            if (frequencyModel.getFirstChannelDuration() != frequencyModel.getSecondChannelDuration()) {
                if (frequencyModel.getFirstChannelDuration() > frequencyModel.getSecondChannelDuration()) {
                    // Mean that need to fake the duration for the second channel
                    FrequencyModel frequencyTemp = new FrequencyModel(frequencyModel);
                    // The guards match the Test variant: both durations are positive, and the
                    // entry comes before each channel's last active index.
                    if (frequencyModel.getSecondChannelDuration() > 0 && (counter < secondChannelLastIndex && counter < firstChannelLastIndex)) {
                        frequencyTemp.setFirstChannelDuration(frequencyModel.getSecondChannelDuration());
                        resultList.add(frequencyTemp);

                        frequencyTemp = new FrequencyModel(frequencyModel);
                        int durationDifference = frequencyModel.getFirstChannelDuration() - frequencyModel.getSecondChannelDuration();

                        frequencyTemp.setSecondChannelDuration(durationDifference);
                        frequencyTemp.setSecondChannelValue("0");
                        frequencyTemp.setOutputTypeSecondChannelValue(5);
                        frequencyTemp.setFirstChannelDuration(durationDifference);

                    }
                    // If the guard failed, frequencyTemp is still the plain copy, so the entry is
                    // kept as is. Otherwise, it is the remainder part, added after the first part.
                    resultList.add(frequencyTemp);
                }
                if (frequencyModel.getFirstChannelDuration() < frequencyModel.getSecondChannelDuration()) {
                    // Mean that need to fake the duration for the first channel
                    FrequencyModel frequencyTemp = new FrequencyModel(frequencyModel);
                    if (frequencyModel.getFirstChannelDuration() > 0 && (counter < firstChannelLastIndex && counter < secondChannelLastIndex)) {
                        frequencyTemp.setSecondChannelDuration(frequencyModel.getFirstChannelDuration());
                        resultList.add(frequencyTemp);
                        frequencyTemp = new FrequencyModel(frequencyModel);
                        int durationDifference = frequencyModel.getSecondChannelDuration() - frequencyModel.getFirstChannelDuration();

                        frequencyTemp.setFirstChannelDuration(durationDifference);
                        frequencyTemp.setFirstChannelValue("0");
                        // This branch sets polarity 3, where the same case in the Test variant
                        // sets 5.
                        frequencyTemp.setPolarityValue(3);
                        frequencyTemp.setSecondChannelDuration(durationDifference);
                    }
                    resultList.add(frequencyTemp);
                }
            } else {
                resultList.add(new FrequencyModel(frequencyModel));
            }
            counter++;
        }
        return resultList;
    }

    /**
     * For each entry with two positive, unequal first and second durations, it adds only a padding
     * entry in place of the original. The channel with the longest of the three durations gets
     * duration 0. Each other channel gets the maximum minus its own duration, with value "0". For
     * example, (4, 10, 12) becomes (8, 2, 0). Because maxDuration always equals one of the three
     * durations, one branch always runs.
     */
    public static List<FrequencyModel> checkFrequencyListByDifferentDurationThreeChannels(List<FrequencyModel> frequencyModelList) {
        List<FrequencyModel> resultList = new ArrayList<>();
        for (FrequencyModel frequencyModel : frequencyModelList) {
            if (frequencyModel.getFirstChannelDuration() == frequencyModel.getSecondChannelDuration()
                    || frequencyModel.getFirstChannelDuration() <= 0
                    || frequencyModel.getSecondChannelDuration() <= 0) {
                // The same instance is added, not a copy, so later changes to the result also
                // change the input entry.
                resultList.add(frequencyModel);
                continue;
            }
            int maxDuration = Math.max(frequencyModel.getFirstChannelDuration(), frequencyModel.getSecondChannelDuration());
            maxDuration = Math.max(frequencyModel.getThirdChannelDuration(), maxDuration);
            FrequencyModel frequencyTemp = new FrequencyModel(frequencyModel);
            // The checks are exclusive: when two channels tie for the maximum, only the first
            // matching branch pads the entry.
            if (maxDuration == frequencyModel.getFirstChannelDuration()) {
                // Mean that need to fake the duration for the second and third channels
                frequencyTemp.setSecondChannelDuration(frequencyModel.getFirstChannelDuration() - frequencyModel.getSecondChannelDuration());
                frequencyTemp.setThirdChannelDuration(frequencyModel.getFirstChannelDuration() - frequencyModel.getThirdChannelDuration());
                frequencyTemp.setSecondChannelValue("0");
                frequencyTemp.setThirdChannelValue("0");
                frequencyTemp.setOutputTypeSecondChannelValue(5);
                frequencyTemp.setOutputTypeThirdChannelValue(5);
                frequencyTemp.setFirstChannelDuration(0);
                resultList.add(frequencyTemp);
            } else if (maxDuration == frequencyModel.getSecondChannelDuration()) {
                // Mean that need to fake the duration for the first and third channels
                frequencyTemp.setThirdChannelDuration(frequencyModel.getSecondChannelDuration() - frequencyModel.getThirdChannelDuration());
                frequencyTemp.setFirstChannelDuration(frequencyModel.getSecondChannelDuration() - frequencyModel.getFirstChannelDuration());
                frequencyTemp.setFirstChannelValue("0");
                frequencyTemp.setThirdChannelValue("0");
                frequencyTemp.setPolarityValue(5);
                frequencyTemp.setOutputTypeThirdChannelValue(5);
                frequencyTemp.setSecondChannelDuration(0);
                resultList.add(frequencyTemp);
            } else if (maxDuration == frequencyModel.getThirdChannelDuration()) {
                // Mean that need to fake the duration for the first and second channels
                frequencyTemp.setFirstChannelDuration(frequencyModel.getThirdChannelDuration() - frequencyModel.getFirstChannelDuration());
                frequencyTemp.setSecondChannelDuration(frequencyModel.getThirdChannelDuration() - frequencyModel.getSecondChannelDuration());
                frequencyTemp.setFirstChannelValue("0");
                frequencyTemp.setSecondChannelValue("0");
                frequencyTemp.setOutputTypeSecondChannelValue(5);
                frequencyTemp.setPolarityValue(5);
                frequencyTemp.setThirdChannelDuration(0);
                resultList.add(frequencyTemp);
            }
        }
        return resultList;
    }

    /**
     * Changes entries in place and returns a new list holding the same objects. A channel counts
     * as active at index i if its duration is positive or its marker differs from the padding
     * marker: polarity 3 for the first channel, and output type 5 for the second and third. Before
     * each channel's last active index, a zero duration is replaced by that entry's largest
     * duration. For example, second durations (0, 8, 0) marked with type 5 give a last index of 1,
     * so entry 0 with durations (5, 0, 0) gets second duration 5.
     */
    public static List<FrequencyModel> fillZeroDurationsThreeChannels(List<FrequencyModel> frequencyModelList) {
        List<FrequencyModel> resultList = new ArrayList<>();
        // The start value is -1, so a channel with no active entry never matches i < -1 and is
        // never filled.
        int firstChannelLastPackage = -1;
        int secondChannelLastPackage = -1;
        int thirdChannelLastPackage = -1;
        for (int i = 0; i < frequencyModelList.size(); i++) {
            if (frequencyModelList.get(i).getPolarityValue() != 3 || frequencyModelList.get(i).getFirstChannelDuration() > 0) {
                firstChannelLastPackage = i;
            }
            if (frequencyModelList.get(i).getOutputTypeSecondChannelValue() != 5 || frequencyModelList.get(i).getSecondChannelDuration() > 0) {
                secondChannelLastPackage = i;
            }
            if (frequencyModelList.get(i).getOutputTypeThirdChannelValue() != 5 || frequencyModelList.get(i).getThirdChannelDuration() > 0) {
                thirdChannelLastPackage = i;
            }
        }
        for (int i = 0; i < frequencyModelList.size(); i++) {
            FrequencyModel frequencyModel = frequencyModelList.get(i);
            int maxDuration = Math.max(frequencyModel.getFirstChannelDuration(), frequencyModel.getSecondChannelDuration());
            maxDuration = Math.max(frequencyModel.getThirdChannelDuration(), maxDuration);
            // The final entry is never filled. Its zero durations stay at zero.
            if (i < frequencyModelList.size() - 1) {
                if (frequencyModel.getFirstChannelDuration() == 0 && i < firstChannelLastPackage) {
                    frequencyModel.setFirstChannelDuration(maxDuration);
                }
                if (frequencyModel.getSecondChannelDuration() == 0 && i < secondChannelLastPackage) {
                    frequencyModel.setSecondChannelDuration(maxDuration);
                }
                if (frequencyModel.getThirdChannelDuration() == 0 && i < thirdChannelLastPackage) {
                    frequencyModel.setThirdChannelDuration(maxDuration);
                }
            }
            resultList.add(frequencyModel);
        }

        return resultList;
    }

    /**
     * Entries are added as the same objects, and merges change the kept entry, so input entries
     * can be modified. The first entry is always kept. For example, if the kept entry has a
     * second-channel value of 2.5 and a duration of 4, a next entry with first value 0, second
     * value 2.5 and duration 6 raises the kept duration to 10 and is dropped.
     */
    public static List<FrequencyModel> checkFrequencyListByDifferentDurationReverse(List<FrequencyModel> frequencyModelList) {
        List<FrequencyModel> resultList = new ArrayList<>();
        FrequencyModel previousFrequencyModel = null;
        for (int i = 0; i < frequencyModelList.size(); i++) {
            boolean isPreviousUpdate = false;
            FrequencyModel currentFrequencyModel = frequencyModelList.get(i);
            if (i > 0) {
                // The comparison uses the last kept entry, so a run of mergeable entries all fold
                // into the one that stays in the result.
                previousFrequencyModel = resultList.get(resultList.size() - 1);
                // The two merge checks exclude each other: this one needs a first value of 0, and
                // the next needs a positive first value. Values are compared with exact double
                // equality.
                if (getFirstChannelDoubleValue(currentFrequencyModel) == 0
                        && getSecondChannelDoubleValue(currentFrequencyModel) == getSecondChannelDoubleValue(previousFrequencyModel)
                        && getSecondChannelDoubleValue(currentFrequencyModel) > 0) {
                    int currentDuration = currentFrequencyModel.getSecondChannelDuration();
                    previousFrequencyModel.setSecondChannelDuration(currentDuration + previousFrequencyModel.getSecondChannelDuration());
                    isPreviousUpdate = true;
                }
                if (getSecondChannelDoubleValue(currentFrequencyModel) == 0
                        && getFirstChannelDoubleValue(currentFrequencyModel) == getFirstChannelDoubleValue( previousFrequencyModel)
                        && getFirstChannelDoubleValue(currentFrequencyModel) > 0) {
                    int currentDuration = currentFrequencyModel.getFirstChannelDuration();
                    previousFrequencyModel.setFirstChannelDuration(currentDuration + previousFrequencyModel.getFirstChannelDuration());
                    isPreviousUpdate = true;
                }
            }
            // Entries that were folded into the kept entry are left out of the result.
            if (isPreviousUpdate == false) {
                resultList.add(currentFrequencyModel);
            }
        }

        return resultList;
    }

}
