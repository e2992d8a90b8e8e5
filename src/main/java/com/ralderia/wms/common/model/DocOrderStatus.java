/*
 * Describes a document order status as an id, a name and an operation type string, and lists the
 * known status ids as string constants, with the inventory and moving statuses grouped after the
 * general ones. Equality treats a blank id or name as matching any other blank one, while the
 * operation type must match exactly, and hashCode folds blanks to null so that equal objects hash
 * alike. toString yields the name alone.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DocOrderStatus {
    /**
     * Each constant's value is the same text as the part of its name after DOC_ORDER_STATUS_, for
     * example DOC_ORDER_STATUS_NEW is "NEW" and DOC_ORDER_STATUS_ACTIV is "ACTIV".
     */
    public static final String DOC_ORDER_STATUS_NEW = "NEW";
    public static final String DOC_ORDER_STATUS_ACTIV = "ACTIV";
    public static final String DOC_ORDER_STATUS_WORK = "WORK";
    public static final String DOC_ORDER_STATUS_FINISH = "FINISH";
    public static final String DOC_ORDER_STATUS_FINISH_ERROR = "FINISH_ERROR";
    public static final String DOC_ORDER_STATUS_FOR_SELECTION = "FOR_SELECTION";
    public static final String DOC_ORDER_STATUS_SELECTION_PROCESS = "SELECTION_PROCESS";
    public static final String DOC_ORDER_STATUS_CONFIRMATION_SELECTION = "CONFIRMATION_SELECTION";
    public static final String DOC_ORDER_STATUS_SELECTION_CONFIRMED = "SELECTION_CONFIRMED";
    public static final String DOC_ORDER_STATUS_SELECTED = "SELECTED";
    public static final String DOC_ORDER_STATUS_FOR_LOADING = "FOR_LOADING";
    public static final String DOC_ORDER_STATUS_LOADING_PROCESS = "LOADING_PROCESS";
    public static final String DOC_ORDER_STATUS_LOADED = "LOADED";
    public static final String DOC_ORDER_STATUS_FOR_CONTROL = "FOR_CONTROL";
    public static final String DOC_ORDER_STATUS_CONTROL_PROCESS = "CONTROL_PROCESS";
    public static final String DOC_ORDER_STATUS_CONTROL_FINISH = "CONTROL_FINISH";
    public static final String DOC_ORDER_STATUS_SHIPPED = "SHIPPED";
    public static final String DOC_ORDER_STATUS_CANCEL = "CANCEL";
    public static final String DOC_ORDER_STATUS_CLOSED = "CLOSED";
    // инвентаризация
    public static final String DOC_ORDER_STATUS_INVENTORY_FOR_WORK = "INVENTORY_FOR_WORK";
    public static final String DOC_ORDER_STATUS_INVENTORY_WORK = "INVENTORY_WORK";
    public static final String DOC_ORDER_STATUS_INVENTORY_CONFIRM = "INVENTORY_CONFIRM";
    public static final String DOC_ORDER_STATUS_INVENTORY_WAITING_CONFIRMATION = "INVENTORY_WAITING_CONFIRMATION";
    // перемещение
    public static final String DOC_ORDER_STATUS_MOVING_FOR_WORK = "MOVING_FOR_WORK";
    public static final String DOC_ORDER_STATUS_MOVING_WORK = "MOVING_WORK";
    public static final String DOC_ORDER_STATUS_MOVING_CONFIRM = "MOVING_CONFIRM";

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("operation_type")
    private String operationType;

    public DocOrderStatus() {
    }

    /**
     * Copies the three string references; src must not be null, because its fields are read
     * without a check.
     */
    public DocOrderStatus(DocOrderStatus src) {
        this.id = src.id;
        this.name = src.name;
        this.operationType = src.operationType;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocOrderStatus that = (DocOrderStatus) o;
        // StringUtils.isBlank counts null, empty and whitespace-only text as blank, so ids null
        // and "  " are equal, while "A" and " A" are not. The operation type gets no such
        // tolerance, so null and "" differ.
        return (StringUtils.isBlank(id) && StringUtils.isBlank(that.id) || Objects.equals(id, that.id)) &&
                (StringUtils.isBlank(name) && StringUtils.isBlank(that.name) || Objects.equals(name, that.name))
                && Objects.equals(operationType, that.operationType);

    }

    @Override
    public int hashCode() {
        // A blank id or name is hashed as null to keep hashCode consistent with the blank
        // equivalence in equals; for example id "" and id null give the same hash.
        return Objects.hash(StringUtils.isBlank(id) ? null : id, StringUtils.isBlank(name) ? null : name, operationType);
    }
}
