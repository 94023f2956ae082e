/*
 * Reads and writes the complex, program and frequency tables of one SQLite file with plain JDBC.
 * getConnection opens a connection and ensures the schema; the static read and insert helpers work
 * on a connection the caller opened and closes, while executeBatch and updateFrequencies open
 * their own. Reading returns complexes with their programs attached, and frequencies as a separate
 * flat list keyed by parent_id. Inserting goes top-down and writes each generated id back into the
 * model before its children are inserted, so children reference the new row.
 */
package Data.Services;

import Data.Entities.Complex;
import Data.Entities.Frequency;
import Data.Entities.Program;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain JDBC over one SQLite file. Nothing is opened when a service is built: every call opens a
 * short-lived connection, so the file stays free to be deleted and exported again. The tables are
 * created when they are missing, since the user database is never exported.
 */
abstract class BaseService {
    /**
     * Every statement uses IF NOT EXISTS, so running the whole list on each connection leaves an
     * existing schema untouched. Group ids have no AUTOINCREMENT: they come from the caller, since
     * a GroupModel save keeps its id.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS groups (id INTEGER PRIMARY KEY, name TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS complexes (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "parent_id INTEGER NOT NULL REFERENCES groups(id), name TEXT NOT NULL DEFAULT '', "
                    + "item_type INTEGER NOT NULL DEFAULT 1, order_number INTEGER NOT NULL DEFAULT 0, "
                    + "polarity_percent_time INTEGER NOT NULL DEFAULT 0, for_one_patient INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS programs (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "parent_id INTEGER NOT NULL REFERENCES complexes(id), "
                    + "name TEXT NOT NULL DEFAULT '', short_name TEXT, description TEXT DEFAULT '', "
                    + "item_type INTEGER NOT NULL DEFAULT 1, order_number INTEGER NOT NULL DEFAULT 0, "
                    + "pause_value INTEGER NOT NULL DEFAULT 0, slide_value INTEGER NOT NULL DEFAULT 0, "
                    + "convergence_value INTEGER NOT NULL DEFAULT 0, strobing INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS frequencies (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "parent_id INTEGER NOT NULL REFERENCES programs(id), order_number INTEGER NOT NULL DEFAULT 0, "
                    + "first_channel_value TEXT DEFAULT '0.0', second_channel_value TEXT DEFAULT '0.0', "
                    + "third_channel_value TEXT DEFAULT '0.0', first_channel_duration INTEGER DEFAULT 0, "
                    + "second_channel_duration INTEGER DEFAULT 0, third_channel_duration INTEGER DEFAULT 0, "
                    + "modulation INTEGER DEFAULT 0, slide_value INTEGER DEFAULT 0, slide_second_value INTEGER DEFAULT 0, "
                    + "slide_third_value INTEGER DEFAULT 0, convergence_value INTEGER DEFAULT 0, polarity INTEGER DEFAULT 0, "
                    + "output_type_second_channel INTEGER DEFAULT 2, output_type_third_channel INTEGER DEFAULT 1, "
                    + "pause_value INTEGER DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS ix_cx ON complexes(parent_id)",
            "CREATE INDEX IF NOT EXISTS ix_pr ON programs(parent_id, order_number)",
            "CREATE INDEX IF NOT EXISTS ix_fr ON frequencies(parent_id, order_number)"
    };
    /**
     * Sixteen columns, in the order frequencyValues returns values and readFrequencies reads them
     * from index 3. The insert puts parent_id in front for 17 placeholders and the update puts id
     * at the end for WHERE, so all four must change together.
     */
    private static final String FREQUENCY_COLUMNS = "order_number, first_channel_value, second_channel_value, "
            + "third_channel_value, first_channel_duration, second_channel_duration, third_channel_duration, modulation, "
            + "slide_value, slide_second_value, slide_third_value, convergence_value, polarity, "
            + "output_type_second_channel, output_type_third_channel, pause_value";

    private final String dbAbsolutePath;

    BaseService(String dbAbsolutePath) {
        this.dbAbsolutePath = dbAbsolutePath;
    }

    /**
     * Every call runs the schema statements, so a deleted or new file gets empty tables on first
     * use.
     */
    Connection getConnection() throws SQLException {
        // The caller owns the returned connection and must close it; only the statement used for
        // the schema is closed here.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbAbsolutePath);
        try (Statement statement = connection.createStatement()) {
            for (String sql : CREATE_TABLES) {
                statement.execute(sql);
            }
        }
        return connection;
    }

    /**
     * Runs the given statement once per parameter row in one transaction.
     */
    void executeBatch(String sql, List<Object[]> parameterRows) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // All rows share one transaction, with one commit after the whole batch instead of one
            // per row.
            connection.setAutoCommit(false);
            for (Object[] parameters : parameterRows) {
                for (int i = 0; i < parameters.length; i++) {
                    // Parameters bind by position from 1, matching the order of the placeholders.
                    statement.setObject(i + 1, parameters[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Every complex ordered by id, each with its programs in order; no frequencies.
     */
    static List<Complex> readComplexes(Connection connection) throws SQLException {
        List<Complex> complexes = new ArrayList<>();
        // Lets each program find its complex in one pass instead of a nested search.
        Map<Integer, Complex> complexById = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT id, parent_id, name, item_type, order_number, "
                     + "polarity_percent_time, for_one_patient FROM complexes ORDER BY id")) {
            // Complexes keep id order in the result, and the map holds the same objects, so
            // programs added through it show up in the list.
            while (resultSet.next()) {
                Complex complex = new Complex();
                complex.setId(resultSet.getInt(1));
                complex.setParentId(resultSet.getInt(2));
                complex.setName(resultSet.getString(3));
                complex.setItemType(resultSet.getInt(4));
                complex.setOrderNumber(resultSet.getInt(5));
                // The stored integer is narrowed to a byte, so values outside -128..127 wrap, e.g.
                // 200 becomes -56.
                complex.setPolarityPercentTime((byte) resultSet.getInt(6));
                // getBoolean reads a nonzero integer as true.
                complex.setForOnePatient(resultSet.getBoolean(7));
                complexes.add(complex);
                complexById.put(complex.getId(), complex);
            }
        }
        // Sorting by parent_id, then order_number, then id means that appending in row order
        // leaves each complex's programs in their order, with id breaking ties.
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT id, parent_id, name, short_name, description, item_type, "
                     + "order_number, pause_value, slide_value, convergence_value, strobing FROM programs "
                     + "ORDER BY parent_id, order_number, id")) {
            while (resultSet.next()) {
                Program program = new Program();
                program.setId(resultSet.getInt(1));
                program.setParentId(resultSet.getInt(2));
                program.setName(resultSet.getString(3));
                program.setShortName(resultSet.getString(4));
                program.setDescription(resultSet.getString(5));
                program.setItemType(resultSet.getInt(6));
                program.setOrderNumber(resultSet.getInt(7));
                program.setPauseValue(resultSet.getInt(8));
                program.setSlideValue(resultSet.getInt(9));
                program.setConvergenceValue(resultSet.getInt(10));
                program.setStrobing(resultSet.getBoolean(11));
                Complex complex = complexById.get(program.getParentId());
                // A program whose parent_id matches no complex is skipped and not returned.
                if (complex != null) {
                    // Program and complex are linked both ways: the parent on the program and the
                    // program in the complex's list.
                    program.setParent(complex);
                    complex.getPrograms().add(program);
                }
            }
        }
        return complexes;
    }

    /**
     * Every frequency ordered by program and order number.
     */
    static List<Frequency> readFrequencies(Connection connection) throws SQLException {
        // Frequencies are not attached to programs here; callers group them by parent_id, and the
        // sort keeps each program's frequencies together and in order.
        List<Frequency> frequencies = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT id, parent_id, " + FREQUENCY_COLUMNS
                     + " FROM frequencies ORDER BY parent_id, order_number, id")) {
            while (resultSet.next()) {
                Frequency frequency = new Frequency();
                frequency.setId(resultSet.getInt(1));
                frequency.setParentId(resultSet.getInt(2));
                // From index 3 onward the columns follow FREQUENCY_COLUMNS, after id and
                // parent_id.
                frequency.setOrderNumber(resultSet.getInt(3));
                frequency.setFirstChannelValue(resultSet.getString(4));
                frequency.setSecondChannelValue(resultSet.getString(5));
                frequency.setThirdChannelValue(resultSet.getString(6));
                frequency.setFirstChannelDuration(resultSet.getInt(7));
                frequency.setSecondChannelDuration(resultSet.getInt(8));
                frequency.setThirdChannelDuration(resultSet.getInt(9));
                frequency.setModulation(resultSet.getBoolean(10));
                frequency.setSlideValue(resultSet.getInt(11));
                frequency.setSlideSecondValue(resultSet.getInt(12));
                frequency.setSlideThirdValue(resultSet.getInt(13));
                frequency.setConvergenceValue(resultSet.getInt(14));
                frequency.setPolarity(resultSet.getInt(15));
                frequency.setOutputTypeSecondChannel(resultSet.getInt(16));
                frequency.setOutputTypeThirdChannel(resultSet.getInt(17));
                frequency.setPauseValue(resultSet.getInt(18));
                frequencies.add(frequency);
            }
        }
        return frequencies;
    }

    /**
     * Inserts the complex with its programs and frequencies and writes the new ids back.
     */
    static void insertComplex(Connection connection, ComplexModel complexModel) throws SQLException {
        // Built without programs; the parent id comes from the group item when one is linked, and
        // from the stored parent id otherwise.
        Complex complex = complexModel.getDataItemForSave(false);
        // Uses the caller's connection and does not commit, so the caller decides the transaction.
        complexModel.setId(insert(connection, "INSERT INTO complexes (parent_id, name, item_type, order_number, "
                        + "polarity_percent_time, for_one_patient) VALUES (?, ?, ?, ?, ?, ?)",
                complex.getParentId(), complex.getName(), complex.getItemType(), complex.getOrderNumber(),
                (int) complex.getPolarityPercentTime(), complex.isForOnePatient()));
        for (ProgramModel programModel : complexModel.getChildList()) {
            // Children linked to this complex already read its new id through the parent item;
            // setting it here also covers the stored parent id.
            programModel.setParentId(complexModel.getId());
            insertProgram(connection, programModel, complexModel.getId());
        }
    }

    /**
     * Inserts the program under the given complex id with its frequencies and writes the new ids
     * back.
     */
    static void insertProgram(Connection connection, ProgramModel programModel, int parentId) throws SQLException {
        Program program = programModel.getDataItemForSave(false);
        // The parent id is the argument, not the model's, so the row lands under the given
        // complex.
        programModel.setId(insert(connection, "INSERT INTO programs (parent_id, name, short_name, description, "
                        + "item_type, order_number, pause_value, slide_value, convergence_value, strobing) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                parentId, program.getName(), program.getShortName(), program.getDescription(),
                program.getItemType(), program.getOrderNumber(), program.getPauseValue(), program.getSlideValue(),
                program.getConvergenceValue(), program.isStrobing()));
        for (FrequencyModel frequencyModel : programModel.getChildList()) {
            // Set before building the entity so its parent id matches the new program row;
            // parameter 0 also carries it explicitly.
            frequencyModel.setParentId(programModel.getId());
            Frequency frequency = frequencyModel.getDataItemForSave(false);
            Object[] values = frequencyValues(frequency);
            // One slot longer than the values, so parent_id can go first.
            Object[] parameters = new Object[values.length + 1];
            parameters[0] = programModel.getId();
            System.arraycopy(values, 0, parameters, 1, values.length);
            // Frequencies go in one by one rather than batched, since each generated id is written
            // back to its model.
            frequencyModel.setId(insert(connection, "INSERT INTO frequencies (parent_id, " + FREQUENCY_COLUMNS
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", parameters));
        }
    }

    /**
     * Writes every column of the frequency rows by id.
     */
    void updateFrequencies(List<FrequencyModel> frequencyModelList) {
        // One parameter row per model, all sent in a single batch.
        List<Object[]> rows = new ArrayList<>();
        for (FrequencyModel frequencyModel : frequencyModelList) {
            // getDataItem keeps the id; the value order must match FREQUENCY_COLUMNS.
            Object[] values = frequencyValues(frequencyModel.getDataItem(false));
            Object[] parameters = new Object[values.length + 1];
            System.arraycopy(values, 0, parameters, 0, values.length);
            // The id goes last, binding the final placeholder in WHERE id = ?.
            parameters[values.length] = frequencyModel.getId();
            rows.add(parameters);
        }
        // Uses SQLite's row-value form of SET; a row whose id is not in the table is simply not
        // changed.
        executeBatch("UPDATE frequencies SET (" + FREQUENCY_COLUMNS
                + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE id = ?", rows);
    }

    private static Object[] frequencyValues(Frequency frequency) {
        return new Object[]{frequency.getOrderNumber(), frequency.getFirstChannelValue(),
                frequency.getSecondChannelValue(), frequency.getThirdChannelValue(), frequency.getFirstChannelDuration(),
                frequency.getSecondChannelDuration(), frequency.getThirdChannelDuration(), frequency.getModulation(),
                frequency.getSlideValue(), frequency.getSlideSecondValue(), frequency.getSlideThirdValue(),
                frequency.getConvergenceValue(), frequency.getPolarity(), frequency.getOutputTypeSecondChannel(),
                frequency.getOutputTypeThirdChannel(), frequency.getPauseValue()};
    }

    private static int insert(Connection connection, String sql, Object... parameters) throws SQLException {
        // Asks the driver for the generated key, which for these tables is the new row's INTEGER
        // PRIMARY KEY.
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // Each call inserts one row, so the first key is the only one.
                keys.next();
                return keys.getInt(1);
            }
        }
    }
}
