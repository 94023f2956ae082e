/*
 * Saves a two-program complex, each program holding three frequencies, into a SQLite file that
 * exists only for this test, then reads it back and deletes it. The order matters: ids are checked
 * on the in-memory models after saving, and the deletion is checked last against both services and
 * the raw programs table. Programs come back inside the loaded complex, but frequencies come back
 * as one flat list, so each program's frequencies are picked out by parent id and compared in
 * order.
 */
import Data.Entities.Complex;
import Data.Entities.Frequency;
import Data.Entities.Group;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.GroupModel;
import Data.Models.ProgramModel;
import Data.Services.ComplexService;
import Data.Services.FrequencyService;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 2: a complex with programs and frequencies saved through ComplexService comes back from
 * getAll() (programs) and FrequencyService.getAll() (frequencies) as the same tree with ids set,
 * and deleting it removes all of its rows.
 */
class ComplexStorageTest {
    /**
     * JUnit gives each run a fresh folder, so the database file starts absent and no rows from
     * another run are counted.
     */
    @TempDir
    Path directory;

    @Test
    void savedComplexComesBackWithIdsAndDeleteRemovesItsRows() throws Exception {
        String dbPath = directory.resolve("User.db").toString();
        // Both services open the same file, so rows written through one are read through the
        // other.
        ComplexService complexService = new ComplexService(dbPath);
        FrequencyService frequencyService = new FrequencyService(dbPath);

        // The group id 1 is what the loaded complex must report as its parent id.
        ComplexModel complexModel = new ComplexModel("Complex", new GroupModel(new Group(1, "user_group")));
        for (int p = 0; p < 2; p++) {
            ProgramModel programModel = new ProgramModel("Program " + p);
            programModel.setOrderNumber(p);
            programModel.setPauseValue(5 * p);
            for (int f = 0; f < 3; f++) {
                // The values differ per row so that a mix-up would show; for p = 1 and f = 2 the
                // first value is "112" and the third integer is 31.
                FrequencyModel frequencyModel = new FrequencyModel("1" + p + f, "2.5-5", "3", 10 + f, 20, 30 + p);
                frequencyModel.setOrderNumber(f);
                frequencyModel.setPolarityValue(f % 2);
                frequencyModel.setConvergenceValue(f);
                programModel.addChild(frequencyModel);
            }
            complexModel.addChild(programModel);
        }
        // Saving writes the new ids back into these same models, which the later comparisons with
        // the loaded tree rely on.
        complexService.saveComplexModel(complexModel);

        List<Complex> complexes = complexService.getAll();
        assertEquals(1, complexes.size());
        ComplexModel loaded = new ComplexModel(complexes.get(0));
        assertTrue(complexModel.getId() > 0);
        assertEquals(complexModel.getId(), loaded.getId());
        assertEquals("Complex", loaded.getName());
        assertEquals(1, loaded.getParentId());
        // Frequencies of both programs arrive together here, six rows in all, and are split per
        // program below.
        List<Frequency> frequencies = frequencyService.getAll();
        assertEquals(2, loaded.getChildList().size());
        for (int p = 0; p < 2; p++) {
            ProgramModel saved = complexModel.getChildList().get(p);
            ProgramModel read = loaded.getChildList().get(p);
            assertTrue(saved.getId() > 0);
            assertEquals(saved.getId(), read.getId());
            assertEquals(saved.getName(), read.getName());
            assertEquals(saved.getPauseValue(), read.getPauseValue());
            // List equality also needs the rows in their saved order, 0, 1, 2.
            List<FrequencyModel> readFrequencies = frequencies.stream()
                    .filter(item -> item.getParentId() == read.getId())
                    .map(FrequencyModel::new)
                    .collect(Collectors.toList());
            // FrequencyModel.equals compares the channel values, durations, polarity, output types and id.
            assertEquals(saved.getChildList(), readFrequencies);
            for (int f = 0; f < 3; f++) {
                assertTrue(readFrequencies.get(f).getId() > 0);
                assertEquals(f, readFrequencies.get(f).getConvergenceValue());
                // The second channel was given as "2.5-5" and is expected back as "2.5-5.0".
                assertEquals("2.5-5.0", readFrequencies.get(f).getSecondChannelValue());
            }
        }

        complexService.deleteComplexModel(complexModel);
        assertTrue(complexService.getAll().isEmpty());
        assertTrue(frequencyService.getAll().isEmpty());
        // No program service is used here, so the programs table is counted with plain JDBC on the
        // same file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM programs")) {
            assertEquals(0, resultSet.getInt(1));
        }
    }
}
