package Data.Models;

import Data.Entities.Complex;
import Data.Entities.Program;
import Data.Helpers.ProgramModelService;

import Enums.DeviceType;
import Enums.ItemType;

import Helpers.I18N;
import Helpers.StaticHelpers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import sample.Main;

/**
 * Unknown JSON properties are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexModel extends BaseItem<ProgramModel> {
    private final ObservableList<ProgramModel> childList = FXCollections.observableArrayList();
    // The device the complex was made for; its presence marks complex JSON on a drop.
    private final DeviceType deviceType = Main.getDeviceType();
    // The program count the device reports while the programs themselves are not loaded.
    private int childCount = 0;
    private long fullTime = 0;
    private byte polarityPercentTime = 0;
    private boolean forOnePatient = false;
    // Memory only: a device session "S<n>", and the file the complex was loaded from.
    private boolean session = false;
    private String filePath = "";

    public ComplexModel() {
    }

    /**
     * Takes the stored complex with its programs; the parent comes from the complex's group.
     */
    public ComplexModel(Complex complex) {
        // The base constructor takes the id and the parent id; the order number is copied here.
        super(complex);
        setName(complex.getName());
        setLocaleName(complex.getName());
        setOrderNumber(complex.getOrderNumber());
        setItemType(ItemType.fromTypeNumber(complex.getItemType()));
        this.polarityPercentTime = complex.getPolarityPercentTime();
        this.forOnePatient = complex.isForOnePatient();
        // Without a parent entity, the parent id stays the one stored on the row and the parent
        // name stays empty.
        if (complex.getParent() != null) {
            setParentId(complex.getParent().getId());
            setParentName(complex.getParent().getName());
        }
        for (Program program : complex.getPrograms()) {
            ProgramModel programModel = new ProgramModel(program);
            // Set before updateSearchItem, so each program's path is built from this complex's
            // name.
            programModel.setParentName(getLocaleName());
            addChild(programModel);
        }
        // Runs after the programs are added, so they get their paths too.
        updateSearchItem();
    }

    /**
     * A new complex under the given group.
     */
    public ComplexModel(String name, GroupModel groupModel) {
        setName(name);
        setLocaleName(name);
        // Only the complex points at the group; it is not added to the group's child list here.
        setParentItem(groupModel);
        setParentId(groupModel.getId());
        setParentName(groupModel.getLocaleName());
        updateSearchItem();
    }

    /**
     * A deep copy: the programs are copied with the same flag and belong to the copy. With
     * keepParentItem the copy stays linked to the same group item.
     */
    public ComplexModel(ComplexModel complexModel, boolean keepParentItem) {
        // The device type is not copied: the copy takes Main.getDeviceType() at the time it is
        // built.
        super(complexModel);
        this.childCount = complexModel.childCount;
        this.fullTime = complexModel.fullTime;
        this.polarityPercentTime = complexModel.polarityPercentTime;
        this.forOnePatient = complexModel.forOnePatient;
        this.session = complexModel.session;
        this.filePath = complexModel.filePath;
        if (keepParentItem) setParentItem(complexModel.getParentItem());
        for (ProgramModel programModel : complexModel.getChildList()) {
            // addChild points each program copy at this copy, even when keepParentItem first
            // linked it to the source complex. Programs copied without keepParentItem become user
            // programs.
            addChild(new ProgramModel(programModel, keepParentItem));
        }
    }

    /**
     * A duplicate: a new, unsaved complex named "name copyWord".
     */
    public ComplexModel(ComplexModel complexModel, String copyWord) {
        this(complexModel, false);
        // Only the complex's id is reset; its program copies keep their ids.
        setId(-1);
        // With locale name "Base" and copyWord "copy", the new name is "Base copy".
        setName(complexModel.getLocaleName() + " " + copyWord);
        setLocaleName(getName());
        updateSearchItem();
    }

    @Override
    public ObservableList<ProgramModel> getChildList() {
        return childList;
    }

    /**
     * Copies the programs into this complex's own list and makes this complex their parent (the
     * editor writes a device program back through its parent complex).
     */
    public void setChildList(List<ProgramModel> programModelList) {
        // The list passed in is copied first, so later changes to it do not reach this complex.
        childList.setAll(new ArrayList<>(programModelList));
        childList.forEach(child -> child.setParentItem(this));
    }

    /**
     * Appends the programs and makes this complex their parent.
     */
    public void addChildList(List<ProgramModel> programModelList) {
        programModelList.forEach(this::addChild);
    }

    @Override
    public void addChild(ProgramModel child) {
        child.setParentItem(this);
        childList.add(child);
    }

    @Override
    public void removeChild(ProgramModel child) {
        // The removed program keeps this complex as its parent item.
        childList.remove(child);
    }

    /**
     * Rebuilds the search paths: "group/complex" here and "group/complex/program" on each child.
     */
    public void updateSearchItem() {
        // Uses the stored parent name, not the parent item's current name.
        setItemSearchPathProperty(getParentName() + "/" + getLocaleName());
        for (ProgramModel programModel : childList) {
            programModel.setItemSearchPathProperty(getItemSearchPathProperty() + "/" + programModel.getLocaleName());
        }
    }

    /**
     * Size of the programs in device bytes.
     */
    @JsonIgnore
    public long getBinSize() {
        long binSize = 0;
        for (ProgramModel programModel : childList) {
            binSize += ProgramModelService.getBinSize(programModel);
        }
        return binSize;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void resetChildCount() {
        this.childCount = 0;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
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

    @JsonIgnore
    public boolean isSession() {
        return session;
    }

    public void setSession(boolean session) {
        this.session = session;
    }

    @JsonIgnore
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Complex getDataItem(boolean withChildren) {
        Complex complex = getDataItemForSave(withChildren);
        complex.setId(getId());
        return complex;
    }

    @Override
    public Complex getDataItemForSave(boolean withChildren) {
        Complex complex = new Complex();
        // Only a group parent is attached as an entity; the parent id is set either way.
        if (getParentItem() instanceof GroupModel)
            complex.setParent(((GroupModel) getParentItem()).getDataItemForSave(false));
        complex.setParentId(getParentId());
        complex.setName(getName());
        complex.setItemType(getItemType().getTypeNumber());
        complex.setOrderNumber(getOrderNumber());
        complex.setPolarityPercentTime(polarityPercentTime);
        complex.setForOnePatient(forOnePatient);
        if (withChildren) {
            for (ProgramModel programModel : childList) {
                // Programs go in without ids. Each one carries a parent entity built anew from its
                // own parent item.
                complex.getPrograms().add(programModel.getDataItemForSave(true));
            }
        }
        return complex;
    }

    /**
     * "n programs"; a device complex whose programs are not loaded counts the reported number.
     */
    @Override
    public String getChildrenCountString() {
        // An empty list with childCount 12 shows a count of 12. Once programs are loaded, their
        // real count wins. An empty list with childCount 0 shows 0.
        int count = childList.isEmpty() && childCount > 0 ? childCount : childList.size();
        return count + " " + I18N.get(StaticHelpers.getQuantityString("program", count), false);
    }

    @Override
    public String getDurationString() {
        // Sums the whole seconds of all programs before formatting.
        int seconds = 0;
        for (ProgramModel programModel : childList) {
            seconds += ProgramModelService.getProgramTimeSec(programModel);
        }
        return StaticHelpers.longFormatTime(seconds);
    }

    @Override
    public String getInformationString() {
        return getChildrenCountString() + ", " + getDurationString();
    }

    @Override
    public String getFullInformationString() {
        return getLocaleName() + "\n" + getInformationString();
    }

    @JsonIgnore
    @Override
    public VBox getInformationToolTipGraphic() {
        VBox root = new VBox();
        root.getStyleClass().add("tooltip_root");
        Label informationLabel = new Label(getFullInformationString());
        informationLabel.getStyleClass().add("tooltip_content_label");
        root.getChildren().add(informationLabel);
        return root;
    }
}
