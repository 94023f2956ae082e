/*
 * Inserts, deletes and updates program rows, each together with the rows of its frequencies, in
 * the database behind BaseService. Inserts and deletes run in a transaction on one connection.
 * Updates go through executeBatch and updateFrequencies. The narrow update methods write only
 * their named columns for one program.
 */
package Data.Services;

import Data.Entities.Program;
import Data.Models.BaseItem;
import Data.Models.ProgramModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgramService extends BaseService {
    public ProgramService(String dbAbsolutePath) {
        super(dbAbsolutePath);
    }

    public void saveProgramModel(ProgramModel programModel) {
        saveProgramModel(Collections.singletonList(programModel));
    }

    /**
     * Always inserts: each program under its parent id and its frequencies get new rows, and the
     * models get the new ids.
     */
    public void saveProgramModel(List<ProgramModel> programModelList) {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            for (ProgramModel programModel : programModelList) {
                // The parent id is taken from each model itself, so programs of different
                // complexes can be inserted in one call.
                insertProgram(connection, programModel, programModel.getParentId());
            }
            connection.commit();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes the program with its frequencies; false when the database refuses.
     */
    public boolean deleteProgramModel(ProgramModel programModel) {
        try (Connection connection = getConnection();
             PreparedStatement frequencies = connection.prepareStatement("DELETE FROM frequencies WHERE parent_id = ?");
             PreparedStatement programs = connection.prepareStatement("DELETE FROM programs WHERE id = ?")) {
            // Auto-commit is switched off so the two deletes are committed together; frequencies
            // go first since they point to the program by parent id.
            connection.setAutoCommit(false);
            frequencies.setInt(1, programModel.getId());
            frequencies.executeUpdate();
            programs.setInt(1, programModel.getId());
            programs.executeUpdate();
            connection.commit();
            return true;
        } catch (SQLException exception) {
            exception.printStackTrace();
            // false means an SQLException was printed; true does not tell whether a row with this
            // id existed.
            return false;
        }
    }

    public void updateProgramModel(ProgramModel programModel) {
        updateProgramModel(Collections.singletonList(programModel));
    }

    /**
     * Writes the program rows and the rows of their frequencies.
     */
    public void updateProgramModel(List<ProgramModel> programModelList) {
        List<Object[]> rows = new ArrayList<>();
        for (ProgramModel programModel : programModelList) {
            Program program = programModel.getDataItem(false);
            // The values follow the placeholder order of the UPDATE below, with the id last for
            // the WHERE clause.
            rows.add(new Object[]{program.getOrderNumber(), program.getName(), program.getShortName(),
                    program.getPauseValue(), program.getSlideValue(), program.getConvergenceValue(),
                    program.isStrobing(), program.getId()});
            // Frequencies are written inside the loop, one call per program, while the program
            // rows are collected and written in a single batch after it.
            updateFrequencies(programModel.getChildList());
        }
        executeBatch("UPDATE programs SET order_number = ?, name = ?, short_name = ?, pause_value = ?, slide_value = ?, "
                + "convergence_value = ?, strobing = ? WHERE id = ?", rows);
    }

    public void updateName(ProgramModel programModel) {
        // The name and the short name are always written together.
        executeBatch("UPDATE programs SET name = ?, short_name = ? WHERE id = ?", Collections.singletonList(
                new Object[]{programModel.getName(), programModel.getShortName(), programModel.getId()}));
    }

    public void updateProgramPauseValue(ProgramModel programModel) {
        executeBatch("UPDATE programs SET pause_value = ? WHERE id = ?",
                Collections.singletonList(new Object[]{programModel.getPauseValue(), programModel.getId()}));
    }

    /**
     * Stores each item's order number by id.
     */
    public void updateOrderNumber(List<? extends BaseItem<?>> baseItemList) {
        List<Object[]> rows = new ArrayList<>();
        baseItemList.forEach(item -> rows.add(new Object[]{item.getOrderNumber(), item.getId()}));
        // The statement targets the programs table, so each item in the list must carry a program
        // id, whatever its BaseItem type.
        executeBatch("UPDATE programs SET order_number = ? WHERE id = ?", rows);
    }
}
