package Converters.ComPortDevice.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * Program item of the older one-channel program file: the complex item header and names, then the
 * frequency steps at freqOffset.
 */
public class ProgramItemBody extends ComplexItemBody {

    /**
     * Field initializers run after the super constructor, so this list starts empty;
     * ProgramListFileData fills it.
     */
    List<FrequencyItemData> frequencyItemDataList = new ArrayList<>();

    public ProgramItemBody(byte[] bytes, int nameArrayLength) {
        super(bytes, nameArrayLength);
    }

    public List<FrequencyItemData> getFrequencyItemDataList() {
        return frequencyItemDataList;
    }
}
