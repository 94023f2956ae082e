package Data.Services;

import Data.Entities.Frequency;
import Data.Models.FrequencyModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FrequencyService extends BaseService {
    public FrequencyService(String dbAbsolutePath) {
        super(dbAbsolutePath);
    }

    /**
     * All frequencies of the file, ordered by program and order number.
     */
    public List<Frequency> getAll() {
        try (Connection connection = getConnection()) {
            return readFrequencies(connection);
        } catch (SQLException exception) {
            // A failed read returns an empty list, the same as a file without frequencies.
            exception.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stores the frequencies after an option (polarity, output types, channel values) was changed
     * on all of them.
     */
    public void updateFrequencyOptions(List<FrequencyModel> frequencyModelList) {
        // This delegates to the shared frequency update, so these frequencies get the same writes
        // as those updated with their program.
        updateFrequencies(frequencyModelList);
    }
}
