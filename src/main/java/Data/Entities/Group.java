/*
 * Holds a group name and its mutable, final list of complexes. The two-argument constructor sets
 * only id and name, leaving parent id and order at BaseEntity defaults.
 */
package Data.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the groups table with its complexes.
 */
public class Group extends BaseEntity {
    private String name = "";
    private final List<Complex> complexes = new ArrayList<>();

    public Group() {
    }

    public Group(int id, String name) {
        setId(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Complex> getComplexes() {
        return complexes;
    }
}
