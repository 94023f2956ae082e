package Data.Models;

import Data.Entities.BaseEntity;

import Enums.ItemType;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.collections.ObservableList;
import javafx.scene.layout.VBox;

/**
 * Common part of the tree models: group, complex, program and frequency. T is the type of the
 * children.
 */
public abstract class BaseItem<T extends BaseItem<?>> {
    // -1 marks an item that is not saved yet, and a new row for the order number.
    private int id = -1;
    /**
     * Used only while parentItem is null; see getParentId.
     */
    private int parentId = -1;
    private int orderNumber = -1;
    private String name = "";
    private String localeName = "";
    private String parentName = "";
    private ItemType itemType = ItemType.UserProgram;
    // A plain field, so cells that are already showing are not told when it changes.
    private boolean select = false;
    // "group/complex/program" path that the search box looks in.
    private String itemSearchPathProperty = "";
    // One name per device language slot; null until it is filled before a device write.
    private String[] namesArray = null;
    /**
     * This is neither written to nor read from JSON. An item read back has no parent item until
     * one is set, so getParentId falls back to parentId.
     */
    private BaseItem<?> parentItem = null;

    /**
     * Leaves every field at its default. Items built this way are filled in through the setters.
     */
    public BaseItem() {
    }

    /**
     * Takes the id and the parent id of a stored row. The order number is copied by the subclass.
     */
    public BaseItem(BaseEntity entity) {
        this.id = entity.getId();
        this.parentId = entity.getParentId();
    }

    /**
     * Copies everything but the parent item, which the subclass sets.
     */
    public BaseItem(BaseItem<?> baseItem) {
        // getParentId returns the parent item's current id when there is one. The select flag, the
        // names array and the parent item are not copied.
        this.id = baseItem.getId();
        this.parentId = baseItem.getParentId();
        this.orderNumber = baseItem.getOrderNumber();
        this.name = baseItem.getName();
        this.localeName = baseItem.getLocaleName();
        this.parentName = baseItem.getParentName();
        this.itemType = baseItem.getItemType();
        this.itemSearchPathProperty = baseItem.getItemSearchPathProperty();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The parent's id is read from the parent item while there is one, so children of a complex
     * that is saved later get its new id.
     */
    public int getParentId() {
        return parentItem != null ? parentItem.getId() : parentId;
    }

    /**
     * Has no visible effect while a parent item is set, because getParentId reads the parent item
     * instead.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @JsonIgnore
    public BaseItem<?> getParentItem() {
        return parentItem;
    }

    @JsonIgnore
    public void setParentItem(BaseItem<?> parentItem) {
        this.parentItem = parentItem;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    @JsonIgnore
    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getItemSearchPathProperty() {
        return itemSearchPathProperty;
    }

    public void setItemSearchPathProperty(String itemSearchPathProperty) {
        this.itemSearchPathProperty = itemSearchPathProperty;
    }

    /**
     * The array is handed out and stored as is. ProgramModel's copy constructor passes it on, so
     * the copy and the source share one array until either gets a new one.
     */
    public String[] getNamesArray() {
        return namesArray;
    }

    public void setNamesArray(String[] namesArray) {
        this.namesArray = namesArray;
    }

    /**
     * A new entity with this item's id and parent id.
     */
    public abstract BaseEntity getDataItem(boolean withChildren);

    /**
     * A new entity for insertion; its parent is the parent item's entity without children.
     */
    public abstract BaseEntity getDataItemForSave(boolean withChildren);

    @JsonIgnore
    public abstract String getChildrenCountString();

    @JsonIgnore
    public abstract String getDurationString();

    @JsonIgnore
    public abstract String getInformationString();

    @JsonIgnore
    public abstract String getFullInformationString();

    @JsonIgnore
    public abstract VBox getInformationToolTipGraphic();

    public abstract ObservableList<T> getChildList();

    public abstract void addChild(T child);

    public abstract void removeChild(T child);
}
