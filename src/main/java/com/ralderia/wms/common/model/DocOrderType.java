/*
 * Describes a document order type with a string id, a name and an integer operation type, and
 * defines the known type ids "1" to "15" and operation type codes 0 to 5 as constants. equals and
 * hashCode use the same blank-tolerant rule for id and name as the status class, with the
 * operation type compared as an int. toString returns the name.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DocOrderType {
    public static final String METADATA_NAME = "docordertype";
    /**
     * Type ids are numeric strings, so they match only by exact string equality; "01" would not
     * match DOC_ORDER_TYPE_RECEPTION_FROM_SUPPLIER.
     */
    public static final String DOC_ORDER_TYPE_RECEPTION_FROM_SUPPLIER="1";
    public static final String DOC_ORDER_TYPE_SHIPMENT="2";
    public static final String DOC_ORDER_TYPE_RETURN_TO_WAREHOUSE="3";
    public static final String DOC_ORDER_TYPE_RETURN_TO_SUPPLIER="4";
    public static final String DOC_ORDER_TYPE_MOVING_TO_WAREHOUSE="5";
    public static final String DOC_ORDER_TYPE_MOVING_FROM_WAREHOUSE="6";
    public static final String DOC_ORDER_TYPE_CROSS_DOCKING_RECEPTION="7";
    public static final String DOC_ORDER_TYPE_CROSS_DOCKING_SHIPMENT="8";
    public static final String DOC_ORDER_TYPE_RECEPTION_FROM_PRODUCTION="9";
    public static final String DOC_ORDER_TYPE_SELLING_TO_EMPLOYEE="10";
    public static final String DOC_ORDER_TYPE_PICKUP="11";
    public static final String DOC_ORDER_TYPE_INVENTORY = "12";
    public static final String DOC_ORDER_TYPE_WRITINGOFF = "13";
    public static final String DOC_ORDER_TYPE_ADDITION = "14";
    public static final String DOC_ORDER_TYPE_MOVING = "15";


    /**
     * These integer codes go in the operationType field. A freshly constructed instance holds 0,
     * which is the same value as OPERATION_TYPE_EXPENSE.
     */
    public static final int OPERATION_TYPE_EXPENSE = 0;
    public static final int OPERATION_TYPE_INCOME = 1;

    public static final int OPERATION_TYPE_INVENTORY = 2;
    public static final int OPERATION_TYPE_WRITINGOFF = 3;
    public static final int OPERATION_TYPE_ADDITION = 4;
    public static final int OPERATION_TYPE_MOVING = 5;

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("operation_type")
    private int operationType;



    public DocOrderType() {
    }

    /**
     * Copies all three fields; src must not be null, because it is read without a check.
     */
    public DocOrderType(DocOrderType src) {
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

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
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
        DocOrderType that = (DocOrderType) o;
        // An id of null matches "" or " ", but types with ids "2" and "12" differ even when they
        // share a name and an operation type.
        return (StringUtils.isBlank(id) && StringUtils.isBlank(that.id) || Objects.equals(id, that.id)) &&
                (StringUtils.isBlank(name) && StringUtils.isBlank(that.name) || Objects.equals(name, that.name))
                && operationType == that.operationType;

    }

    @Override
    public int hashCode() {
        return Objects.hash(StringUtils.isBlank(id) ? null : id, StringUtils.isBlank(name) ? null : name, operationType);
    }
}
