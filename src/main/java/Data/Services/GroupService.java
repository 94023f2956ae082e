/*
 * Reads groups with their complexes, inserts groups, and reads the version number kept in the
 * database header. getAll reads the group rows first, then hangs each complex read by BaseService
 * under the group whose id equals the complex's parent id.
 */
package Data.Services;

import Data.Entities.Complex;
import Data.Entities.Group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class GroupService extends BaseService {
    public GroupService(String dbAbsolutePath) {
        super(dbAbsolutePath);
    }

    /**
     * All groups ordered by id, each with its complexes and their programs.
     */
    public List<Group> getAll() {
        List<Group> groups = new ArrayList<>();
        try (Connection connection = getConnection()) {
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT id, name FROM groups ORDER BY id")) {
                while (resultSet.next()) {
                    groups.add(new Group(resultSet.getInt(1), resultSet.getString(2)));
                }
            }
            // Each complex is matched by a linear search over the groups, and a complex whose
            // parent id matches no group is left out. For example, a complex with parent id 3 is
            // dropped when only groups 1 and 2 exist.
            for (Complex complex : readComplexes(connection)) {
                groups.stream()
                        .filter(group -> group.getId() == complex.getParentId())
                        .findFirst()
                        .ifPresent(group -> {
                            complex.setParent(group);
                            group.getComplexes().add(complex);
                        });
            }
        } catch (SQLException exception) {
            // On failure the groups read so far are still returned, possibly without their
            // complexes.
            exception.printStackTrace();
        }
        return groups;
    }

    /**
     * Inserts the group with its own id.
     */
    public void save(Group group) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO groups (id, name) VALUES (?, ?)")) {
            // The id comes from the group itself rather than being generated by the database.
            statement.setInt(1, group.getId());
            statement.setString(2, group.getName());
            statement.executeUpdate();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The version that the file carries in its header (PRAGMA user_version).
     */
    public int getDataBaseVersion() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA user_version")) {
            return resultSet.getInt(1);
        } catch (SQLException exception) {
            exception.printStackTrace();
            return 0;
        }
    }
}
