/*
 * Models one program in the tree: it carries the program row's settings, owns an observable list
 * of frequencies, and converts between the stored Program entity and itself. Reading an entity
 * leaves the frequency list empty for a later fill, while copying builds fresh frequencies that
 * point back to the copy. Saving walks up through the parent item to attach the parent's entity
 * and, when asked, adds each frequency's entity. Slide and convergence live in JavaFX properties
 * so views can bind to them, while the other settings are plain fields.
 */
package Data.Models;

import Data.Entities.Program;
import Data.Helpers.ProgramModelService;

import Enums.ItemType;

import Helpers.I18N;
import Helpers.StaticHelpers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgramModel extends BaseItem<FrequencyModel> {
    private final ObservableList<FrequencyModel> childList = FXCollections.observableArrayList();
    /**
     * Boxed so controls can bind to it; a null here fails on save, where the value is unboxed into
     * the entity's int setter.
     */
    private final ObjectProperty<Integer> slideValueProperty = new SimpleObjectProperty<>(0);
    private final ObjectProperty<Integer> convergenceValueProperty = new SimpleObjectProperty<>(0);
    private String shortName = "";
    private String localeShortName = "";
    private String description = "";
    private int pauseValue = 0;
    // Strobing is modulation on every frequency of the program.
    private boolean strobingValue = false;

    public ProgramModel() {
    }

    public ProgramModel(String name) {
        setName(name);
        setLocaleName(name);
    }

    /**
     * Takes the stored program without its frequencies, which are filled in later.
     */
    public ProgramModel(Program program) {
        // Copies only id and parent id; the parent item stays unset, so getParentId returns the
        // stored parent id until a complex adopts this program.
        super(program);
        setName(program.getName());
        setLocaleName(program.getName());
        setOrderNumber(program.getOrderNumber());
        setItemType(ItemType.fromTypeNumber(program.getItemType()));
        this.shortName = program.getShortName();
        this.description = program.getDescription();
        this.pauseValue = program.getPauseValue();
        this.strobingValue = program.isStrobing();
        setSlideValue(program.getSlideValue());
        setConvergenceValue(program.getConvergenceValue());
    }

    /**
     * A deep copy: the frequencies are copied too. Id, order number, type, names and parent id
     * are kept; with keepParentItem the copy also stays linked to the same parent item, without it
     * the copy goes to the user's programs and becomes a user program.
     */
    public ProgramModel(ProgramModel programModel, boolean keepParentItem) {
        super(programModel);
        // A copy cut off from its parent is always typed as a user program, whatever type it had
        // before.
        if (!keepParentItem) setItemType(ItemType.UserProgram);
        this.shortName = programModel.shortName;
        this.localeShortName = programModel.localeShortName;
        this.description = programModel.description;
        this.pauseValue = programModel.pauseValue;
        this.strobingValue = programModel.strobingValue;
        setSlideValue(programModel.getSlideValue());
        setConvergenceValue(programModel.getConvergenceValue());
        // With keepParentItem the copy is linked to the parent but is not added to the parent's
        // child list.
        if (keepParentItem) setParentItem(programModel.getParentItem());
        // The copy and the source share the same names array object, since the setter stores the
        // reference it is given.
        setNamesArray(programModel.getNamesArray());
        for (FrequencyModel frequencyModel : programModel.getChildList()) {
            FrequencyModel copy = new FrequencyModel(frequencyModel);
            // The same link addChild makes, so each copied frequency's getParentId follows this
            // copy's id.
            copy.setParentItem(this);
            childList.add(copy);
        }
    }

    /**
     * A duplicate under the same parent: a new, unsaved program named "name copyWord".
     */
    public ProgramModel(ProgramModel programModel, String copyWord) {
        // Keeps the parent item, then marks the copy unsaved with id -1 and drops the names array
        // so it is filled again; the short names take the new full name, e.g. "Sleep" with
        // copyWord "copy" gives "Sleep copy" for all four names.
        this(programModel, true);
        setId(-1);
        setNamesArray(null);
        setName(programModel.getLocaleName() + " " + copyWord);
        setLocaleName(getName());
        this.shortName = getName();
        this.localeShortName = getName();
    }

    @Override
    public ObservableList<FrequencyModel> getChildList() {
        return childList;
    }

    /**
     * Copies the frequencies into this program's own list.
     */
    public void setChildList(List<FrequencyModel> frequencyModelList) {
        // The frequencies keep whatever parent item they had; addChild is the path that links them
        // to this program.
        childList.setAll(new ArrayList<>(frequencyModelList));
    }

    @Override
    public void addChild(FrequencyModel child) {
        child.setParentItem(this);
        childList.add(child);
    }

    @Override
    public void removeChild(FrequencyModel child) {
        childList.remove(child);
    }

    /**
     * Spreads the given total time over the frequencies on all three channels; the last one takes
     * the remainder.
     */
    public void setProgramDuration(int seconds) {
        int frequencyCount = childList.size();
        // An empty program is left as is, which also keeps the division below from dividing by
        // zero.
        if (frequencyCount == 0) return;
        int frequencyDuration = seconds / frequencyCount;
        for (int i = 0; i < frequencyCount; i++) {
            // Each frequency gets the whole-second share and the last one adds the remainder, e.g.
            // 100 seconds over 3 frequencies gives 33, 33 and 34, which sum back to 100.
            int duration = i == frequencyCount - 1 ? frequencyDuration + seconds % frequencyCount : frequencyDuration;
            childList.get(i).setFirstChannelDuration(duration);
            childList.get(i).setSecondChannelDuration(duration);
            childList.get(i).setThirdChannelDuration(duration);
        }
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setLocaleShortName(String localeShortName) {
        this.localeShortName = localeShortName;
    }

    public String getDescription() {
        return description;
    }

    public int getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }

    public Integer getSlideValue() {
        return slideValueProperty.get();
    }

    public ObjectProperty<Integer> slideValueProperty() {
        return slideValueProperty;
    }

    public void setSlideValue(Integer slideValue) {
        this.slideValueProperty.set(slideValue);
    }

    public Integer getConvergenceValue() {
        return convergenceValueProperty.get();
    }

    public ObjectProperty<Integer> convergenceValueProperty() {
        return convergenceValueProperty;
    }

    public void setConvergenceValue(Integer convergenceValue) {
        this.convergenceValueProperty.set(convergenceValue);
    }

    public boolean isStrobingValue() {
        return strobingValue;
    }

    public void setStrobingValue(boolean strobingValue) {
        this.strobingValue = strobingValue;
    }

    @Override
    public Program getDataItem(boolean withChildren) {
        // Starts from the save form and adds the id, so the entity refers to the existing row.
        Program program = getDataItemForSave(withChildren);
        program.setId(getId());
        program.setParentId(getParentId());
        return program;
    }

    @Override
    public Program getDataItemForSave(boolean withChildren) {
        Program program = new Program();
        // The parent's entity is built without children; for a complex parent it also carries its
        // group's entity.
        if (getParentItem() != null)
            program.setParent(getParentItem().getDataItemForSave(false));
        program.setParentId(getParentId());
        program.setName(getName());
        program.setShortName(shortName);
        program.setDescription(description);
        program.setItemType(getItemType().getTypeNumber());
        program.setOrderNumber(getOrderNumber());
        program.setPauseValue(pauseValue);
        program.setSlideValue(getSlideValue());
        program.setConvergenceValue(getConvergenceValue());
        program.setStrobing(strobingValue);
        if (withChildren) {
            for (FrequencyModel frequencyModel : childList) {
                // Each frequency entity is added without children, in list order.
                program.getFrequencies().add(frequencyModel.getDataItemForSave(false));
            }
        }
        return program;
    }

    @Override
    public String getChildrenCountString() {
        // The word comes from the quantity form for the count, passed through I18N.
        return childList.size() + " " + I18N.get(StaticHelpers.getQuantityString("frequency", childList.size()), false);
    }

    @Override
    public String getDurationString() {
        return ProgramModelService.getProgramTimeString(this);
    }

    /**
     * A format string: the frequency count, then %s for the plural word.
     */
    @Override
    public String getInformationString() {
        // With 4 frequencies this returns "4 %s", and the caller supplies the word.
        return childList.size() + " %s";
    }

    @Override
    public String getFullInformationString() {
        return ProgramModelService.getFullInformationString(this);
    }

    @JsonIgnore
    @Override
    public VBox getInformationToolTipGraphic() {
        return ProgramModelService.getInformationToolTipGraphic(this);
    }
}
