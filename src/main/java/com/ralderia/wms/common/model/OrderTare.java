/*
 * Represents one tare line of an order: row number, tare type, quantity and owning order. It also
 * holds expense quantities split into free, blocked and area-in. The copy constructor and equals
 * cover every field, while hashCode uses only a subset. The deleted flag is excluded from JSON and
 * exists only in memory. toString gives a short label built from the row number and tare type.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class OrderTare {

    public static final String METADATA_NAME = "ordertare";
    public static final String VIEW_METADATA_NAME = "ordertare_view";

    public static final int ORDER_TARE_QUANTITY_DEFAULT = 1;

    @JsonProperty(value = "id")
    protected java.util.UUID id;

    /**
     * Primitive, so an unset or missing row number reads 0 and shows as "0." in toString.
     */
    @JsonProperty(value = "row_num")
    protected int rowNum;

    @JsonProperty(value = "tare_type")
    protected TareType tareType;

    @JsonProperty(value = "quantity")
    protected Integer quantity;

    @JsonProperty(value = "order")
    protected DocOrder order;

    @JsonProperty(value = "expense_free_quantity")
    protected Integer expenseFreeQuantity;

    @JsonProperty(value = "expense_blocked_quantity")
    protected Integer expenseBlockedQuantity;

    @JsonProperty(value = "expense_areain_quantity")
    protected Integer expenseAreaInQuantity;

    /**
     * Excluded from JSON, so a tare read from JSON starts with this flag false. It is still copied
     * and compared.
     */
    @JsonIgnore
    protected boolean deleted;

    public OrderTare() {
        super();
    }

    /**
     * Shallow copy: the tare type and order are the same objects as in the source. A null source
     * leaves all fields at their defaults.
     */
    public OrderTare(OrderTare src) {
        super();
        if (src==null) return;
        this.id = src.id;
        this.rowNum = src.rowNum;
        this.tareType = src.tareType;
        this.quantity = src.quantity;
        this.order = src.order;
        this.expenseFreeQuantity = src.expenseFreeQuantity;
        this.expenseBlockedQuantity = src.expenseBlockedQuantity;
        this.expenseAreaInQuantity = src.expenseAreaInQuantity;
        this.deleted = src.deleted;
    }

    public java.util.UUID getId() {
        return id;
    }

    public void setId(java.util.UUID id) {
        this.id = id;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    public Integer getExpenseFreeQuantity() {
        return expenseFreeQuantity;
    }

    public void setExpenseFreeQuantity(Integer expenseFreeQuantity) {
        this.expenseFreeQuantity = expenseFreeQuantity;
    }

    public Integer getExpenseBlockedQuantity() {
        return expenseBlockedQuantity;
    }

    public void setExpenseBlockedQuantity(Integer expenseBlockedQuantity) {
        this.expenseBlockedQuantity = expenseBlockedQuantity;
    }

    public Integer getExpenseAreaInQuantity() {
        return expenseAreaInQuantity;
    }

    public void setExpenseAreaInQuantity(Integer expenseAreaInQuantity) {
        this.expenseAreaInQuantity = expenseAreaInQuantity;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Builds the row number and a dot, then, when a tare type is present, a space and the
        // type's text. Example: row 3 without a type gives "3.".
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(rowNum)).append(".");
        if (tareType!=null)
            sb.append(" ").append(tareType.toString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an OrderTareExpense never equals a plain
        // OrderTare, even with matching fields.
        if (o == null || getClass() != o.getClass()) return false;
        OrderTare docTare = (OrderTare) o;
        return Objects.equals(id, docTare.id) &&
                rowNum == docTare.rowNum &&
                Objects.equals(tareType, docTare.tareType) &&
                Objects.equals(quantity, docTare.quantity) &&
                Objects.equals(order, docTare.order) &&
                Objects.equals(expenseFreeQuantity, docTare.expenseFreeQuantity) &&
                Objects.equals(expenseBlockedQuantity, docTare.expenseBlockedQuantity) &&
                Objects.equals(expenseAreaInQuantity, docTare.expenseAreaInQuantity) &&
                deleted == docTare.deleted;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields compared in equals. Equal tares still hash alike, and
        // tares that differ only in expense quantities share a hash.
        return Objects.hash(id, rowNum, tareType, quantity, order, deleted);
    }


}
