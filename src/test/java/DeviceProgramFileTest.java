/*
 * Checks that a three-channel program survives a round trip through the device program file
 * format: ComPortDataConverter turns the model into a sweeper body item, a
 * ProgramListFileDataSweeper with a head turns that into bytes, and the bytes are parsed back and
 * converted into models. assertSameFrequencies compares the rows channel by channel and is shared
 * with DeviceJobsTest.
 */
import Converters.ComPortDevice.Data.ComPortDataConverter;
import Converters.ComPortDevice.Models.FileHead;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramListFileDataSweeper;

import Data.Helpers.FrequencyModelService;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Issue 2: a three-channel program written to device bytes and read back gives the same values and durations.
 */
class DeviceProgramFileTest {

    /**
     * Starts the JavaFX toolkit once for this class and keeps it running when no window is open.
     */
    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException if another test class in the same JVM
            // already started the toolkit, which is caught.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void threeChannelProgramComesBackFromTheProgramFile() {
        ProgramModel program = new ProgramModel("Test program");
        // Twenty copies of the same name are given as the program's names.
        String[] names = new String[20];
        Arrays.fill(names, "Test program");
        program.setNamesArray(names);
        // Rows cover single values, ranges on channel 1 and channel 2, fractional values and
        // different durations on each channel.
        program.getChildList().addAll(List.of(
                new FrequencyModel("120.5", "300.0", "5000.0", 60, 45, 30),
                new FrequencyModel("1000.0-2000.0", "7.83", "250000.25", 90, 90, 120),
                new FrequencyModel("33.0", "440.0-880.0", "999999.99", 15, 20, 25)));

        // The same device name and number are given to both conversions, so the bytes are written
        // and read with one setting.
        ProgramItemBodySweeper item = ComPortDataConverter.programModelToBodyItemSweeper(program, "SWEEPER_CT_3", 415);
        ProgramListFileDataSweeper file = new ProgramListFileDataSweeper();
        file.getItems().add(item);
        file.setFileHead(new FileHead(10, (char) 1));
        // The full size is the item size plus the program file head, and the produced bytes must
        // have exactly that length.
        file.setFullSize(item.getSize() + ProgramListFileDataSweeper.ProgramFileHeadSize);
        byte[] bytes = file.getBytes();
        assertEquals(file.getFullSize(), bytes.length);

        List<ProgramModel> readBack = ComPortDataConverter.programBodyItemListToModelSweeper(
                new ProgramListFileDataSweeper(bytes, "SWEEPER_CT_3", 415).getItems(), "SWEEPER_CT_3", 415);
        assertEquals(1, readBack.size());
        assertEquals("Test program", readBack.get(0).getName());
        assertSameFrequencies(program.getChildList(), readBack.get(0).getChildList());
    }

    /**
     * Rows are compared by their parsed values, ranges and durations per channel; channel 3 is
     * compared by its double value only.
     */
    static void assertSameFrequencies(List<FrequencyModel> expected, List<FrequencyModel> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            FrequencyModel e = expected.get(i);
            FrequencyModel a = actual.get(i);
            assertEquals(FrequencyModelService.getFirstChannelDoubleValue(e), FrequencyModelService.getFirstChannelDoubleValue(a));
            assertEquals(FrequencyModelService.getFirstChannelRangeValue(e), FrequencyModelService.getFirstChannelRangeValue(a));
            assertEquals(FrequencyModelService.getSecondChannelDoubleValue(e), FrequencyModelService.getSecondChannelDoubleValue(a));
            assertEquals(FrequencyModelService.getSecondChannelRangeValue(e), FrequencyModelService.getSecondChannelRangeValue(a));
            assertEquals(FrequencyModelService.getThirdChannelDoubleValue(e), FrequencyModelService.getThirdChannelDoubleValue(a));
            assertEquals(e.getFirstChannelDuration(), a.getFirstChannelDuration());
            assertEquals(e.getSecondChannelDuration(), a.getSecondChannelDuration());
            assertEquals(e.getThirdChannelDuration(), a.getThirdChannelDuration());
        }
    }
}
