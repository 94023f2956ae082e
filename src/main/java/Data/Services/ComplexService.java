/*
 * Reads and writes the complexes of the database file through the connection and helpers of
 * BaseService. getAll reads the complexes with their programs. The save methods insert whole trees
 * in one transaction. The update methods write one or more columns of rows chosen by id through
 * executeBatch. Deletion removes the frequency rows, then the program rows, then the complex row.
 */
package Data.Services;

import Data.Entities.Complex;
import Data.Models.ComplexModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComplexService extends BaseService {
    public ComplexService(String dbAbsolutePath) {
        super(dbAbsolutePath);
    }

    /**
     * All complexes ordered by id, each with its programs in order; the frequencies are read
     * separately.
     */
    public List<Complex> getAll() {
        try (Connection connection = getConnection()) {
            // Any SQLException is printed and becomes an empty list, so a caller cannot tell a
            // failure from a file with no complexes.
            return readComplexes(connection);
        } catch (SQLException exception) {
            exception.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void saveComplexModel(ComplexModel complexModel) {
        // A single model goes through the list overload, so it is inserted in a transaction of its
        // own.
        saveComplexModel(Collections.singletonList(complexModel));
    }

    /**
     * Always inserts: each complex, its programs and their frequencies get new rows, and the
     * models get the new ids.
     */
    public void saveComplexModel(List<ComplexModel> complexModelList) {
        try (Connection connection = getConnection()) {
            // Auto-commit is off so that the one commit below covers every insert of the list; an
            // exception skips that commit and is only printed.
            connection.setAutoCommit(false);
            for (ComplexModel complexModel : complexModelList) {
                insertComplex(connection, complexModel);
            }
            connection.commit();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    public void update(ComplexModel complexModel) {
        Complex complex = complexModel.getDataItem(false);
        // Rewrites every editable column at once; the polarity percent time is cast to int before
        // it is stored.
        executeBatch("UPDATE complexes SET name = ?, item_type = ?, order_number = ?, polarity_percent_time = ?, "
                        + "for_one_patient = ? WHERE id = ?",
                Collections.singletonList(new Object[]{complex.getName(), complex.getItemType(), complex.getOrderNumber(),
                        (int) complex.getPolarityPercentTime(), complex.isForOnePatient(), complex.getId()}));
    }

    public void updateItemType(List<ComplexModel> complexModelList) {
        List<Object[]> rows = new ArrayList<>();
        // Stores the type number of the item type rather than the enum itself.
        complexModelList.forEach(item -> rows.add(new Object[]{item.getItemType().getTypeNumber(), item.getId()}));
        executeBatch("UPDATE complexes SET item_type = ? WHERE id = ?", rows);
    }

    public void updateName(Complex complex) {
        executeBatch("UPDATE complexes SET name = ? WHERE id = ?",
                Collections.singletonList(new Object[]{complex.getName(), complex.getId()}));
    }

    public void updatePolarityPercentTime(ComplexModel complexModel) {
        executeBatch("UPDATE complexes SET polarity_percent_time = ? WHERE id = ?",
                Collections.singletonList(new Object[]{(int) complexModel.getPolarityPercentTime(), complexModel.getId()}));
    }

    public void updateForOnePatientProperty(ComplexModel complexModel) {
        executeBatch("UPDATE complexes SET for_one_patient = ? WHERE id = ?",
                Collections.singletonList(new Object[]{complexModel.isForOnePatient(), complexModel.getId()}));
    }

    /**
     * Deletes the complex with its programs and their frequencies.
     */
    public void deleteComplexModel(ComplexModel complexModel) {
        List<Object[]> rows = Collections.singletonList(new Object[]{complexModel.getId()});
        // Frequencies go first because they are found through the program rows that still carry
        // this complex as parent; deleting the programs first would leave them unmatched. Each of
        // the three statements runs as its own batch.
        executeBatch("DELETE FROM frequencies WHERE parent_id IN (SELECT id FROM programs WHERE parent_id = ?)", rows);
        executeBatch("DELETE FROM programs WHERE parent_id = ?", rows);
        executeBatch("DELETE FROM complexes WHERE id = ?", rows);
    }
}
