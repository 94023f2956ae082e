/*
 * Wraps a stored group as the top node of the tree. The constructor turns each complex of the
 * entity into a ComplexModel child, and the save path turns the children back into complex
 * entities under a Group that keeps this group's id.
 */
package Data.Models;

import Data.Entities.Complex;
import Data.Entities.Group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupModel extends BaseItem<ComplexModel> {
    private final ObservableList<ComplexModel> childList = FXCollections.observableArrayList();

    /**
     * Takes the stored group with its whole subtree of complexes and programs.
     */
    public GroupModel(Group group) {
        super(group);
        setName(group.getName());
        setLocaleName(group.getName());
        // Complexes keep the order the entity lists them in, and each one builds its own programs.
        for (Complex complex : group.getComplexes()) {
            addChild(new ComplexModel(complex));
        }
    }

    @Override
    public ObservableList<ComplexModel> getChildList() {
        return childList;
    }

    @Override
    public void addChild(ComplexModel child) {
        // Linking first lets the complex's getParentId follow this group's id.
        child.setParentItem(this);
        childList.add(child);
    }

    @Override
    public void removeChild(ComplexModel child) {
        childList.remove(child);
    }

    @Override
    public Group getDataItem(boolean withChildren) {
        return getDataItemForSave(withChildren);
    }

    /**
     * The group row keeps its id, which the complexes refer to.
     */
    @Override
    public Group getDataItemForSave(boolean withChildren) {
        // Unlike a complex or program save, the id is passed in, since the groups table does not
        // generate it.
        Group group = new Group(getId(), getName());
        if (withChildren) {
            for (ComplexModel complexModel : childList) {
                group.getComplexes().add(complexModel.getDataItemForSave(true));
            }
        }
        return group;
    }

    /**
     * The number of complexes.
     */
    @Override
    public String getChildrenCountString() {
        // Only the digits, with no plural word after them.
        return String.valueOf(childList.size());
    }

    @Override
    public String getDurationString() {
        // Groups have no duration or information text; these four methods return null, so callers
        // must check for it.
        return null;
    }

    @Override
    public String getInformationString() {
        return null;
    }

    @Override
    public String getFullInformationString() {
        return null;
    }

    @JsonIgnore
    @Override
    public VBox getInformationToolTipGraphic() {
        return null;
    }
}
