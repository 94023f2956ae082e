/*
 * Holds one complex's settings and its program list, linking it to its Group object as well as to
 * the parent id. The program list is final and is changed in place through getPrograms.
 */
package Data.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the complexes table with its programs.
 */
public class Complex extends BaseEntity {
    private Group parent;
    private String name = "";
    /**
     * New complexes start with item type 1.
     */
    private int itemType = 1;
    private byte polarityPercentTime = 0;
    private boolean forOnePatient = false;
    private final List<Program> programs = new ArrayList<>();

    public Group getParent() {
        return parent;
    }

    /**
     * The parent id follows the group that is set.
     */
    public void setParent(Group parent) {
        this.parent = parent;
        // A null group leaves the earlier parent id in place, so clearing the parent does not
        // reset getParentId.
        if (parent != null) setParentId(parent.getId());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public byte getPolarityPercentTime() {
        return polarityPercentTime;
    }

    public void setPolarityPercentTime(byte polarityPercentTime) {
        this.polarityPercentTime = polarityPercentTime;
    }

    public boolean isForOnePatient() {
        return forOnePatient;
    }

    public void setForOnePatient(boolean forOnePatient) {
        this.forOnePatient = forOnePatient;
    }

    public List<Program> getPrograms() {
        return programs;
    }
}
