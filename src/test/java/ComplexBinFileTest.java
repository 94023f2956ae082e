import Converters.Z4.BinConverter;

import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.SaveLoadItemsService;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 2: a complex with programs written by SaveLoadItemsService.saveComplexToFile and read by
 * BinConverter.loadComplexFromFile gives the same names, programs and frequencies.
 */
class ComplexBinFileTest {
    @TempDir
    Path directory;

    static ComplexModel complexWithTwoPrograms(String name) {
        ComplexModel complexModel = new ComplexModel();
        complexModel.setName(name);
        complexModel.setLocaleName(name);
        for (int p = 0; p < 2; p++) {
            ProgramModel programModel = new ProgramModel(name + " program " + p);
            for (int f = 0; f < 3; f++) {
                programModel.addChild(new FrequencyModel("1" + p + f, "2.5-5", "3", 10 + f, 20, 30 + p));
            }
            complexModel.addChild(programModel);
        }
        return complexModel;
    }

    static void assertSameComplex(ComplexModel expected, ComplexModel actual) {
        assertEquals(expected.getLocaleName(), actual.getLocaleName());
        assertEquals(expected.getChildList().size(), actual.getChildList().size());
        for (int p = 0; p < expected.getChildList().size(); p++) {
            assertEquals(expected.getChildList().get(p).getLocaleName(), actual.getChildList().get(p).getLocaleName());
            assertEquals(frequencies(expected.getChildList().get(p)), frequencies(actual.getChildList().get(p)));
        }
    }

    // the channel values and durations of each frequency
    static List<String> frequencies(ProgramModel programModel) {
        return programModel.getChildList().stream().map(f -> f.getFirstChannelValue() + "/" + f.getFirstChannelDuration() + " "
                + f.getSecondChannelValue() + "/" + f.getSecondChannelDuration() + " " + f.getThirdChannelValue() + "/" + f.getThirdChannelDuration())
                .collect(Collectors.toList());
    }

    @Test
    void savedComplexReadsBackTheSame() {
        ComplexModel complexModel = complexWithTwoPrograms("Complex: A/B");
        SaveLoadItemsService.saveComplexToFile(complexModel, directory.toString());

        File file = directory.resolve("Complex_ A_B.bin").toFile();
        assertSameComplex(complexModel, new BinConverter().loadComplexFromFile(file));
    }
}
