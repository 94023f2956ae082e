/*
 * Holds one stored program as plain mutable fields, starting from the same defaults the programs
 * table gives its columns, plus a link to its parent entity and the list of its frequencies.
 * Readers fill it field by field and attach it to its complex, while model classes build a fresh
 * one for each save.
 */
package Data.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the programs table with its frequencies.
 */
public class Program extends BaseEntity {
    /**
     * Set to the owning Complex when rows are read, and to the parent model's entity without
     * children when one is built for a save.
     */
    private BaseEntity parent;
    private String name = "";
    private String shortName = "";
    private String description = "";
    private int itemType = 1;
    private int pauseValue = 0;
    private int slideValue = 0;
    private int convergenceValue = 0;
    private boolean strobing = false;
    /**
     * The getter hands out this live list, so callers fill it in place; the list itself is never
     * replaced.
     */
    private final List<Frequency> frequencies = new ArrayList<>();

    public BaseEntity getParent() {
        return parent;
    }

    public void setParent(BaseEntity parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }

    public int getSlideValue() {
        return slideValue;
    }

    public void setSlideValue(int slideValue) {
        this.slideValue = slideValue;
    }

    public int getConvergenceValue() {
        return convergenceValue;
    }

    public void setConvergenceValue(int convergenceValue) {
        this.convergenceValue = convergenceValue;
    }

    public boolean isStrobing() {
        return strobing;
    }

    public void setStrobing(boolean strobing) {
        this.strobing = strobing;
    }

    public List<Frequency> getFrequencies() {
        return frequencies;
    }
}
