package Data.Entities;

/**
 * Common part of the stored rows: the row id, the id of the parent row and the position inside
 * the parent.
 */
public abstract class BaseEntity {
    private int id = -1;
    /**
     * Complex.setParent keeps this in step with its group. Frequency.setParent does not, so this
     * must be set separately there.
     */
    private int parentId = -1;
    private int orderNumber = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }
}
