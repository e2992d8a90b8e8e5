/*
 * Holds one additional-gathering setting tied to a storage area, a retail warehouse and an order
 * type, serialized through Jackson property names. Its limits sit in a nested AddGatheringParams.
 * JSON-ignored flat accessors forward to that object, reading false or 0 and dropping writes when
 * it is null. The copy constructor preserves the id, whereas copyFrom yields an id-less record
 * built from its argument. The selected flag only serves Selectable.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Добавочная комплектация для розничного склада и типа заказа
 */
public class AddGatheringRetailWarehouse implements Selectable {

    public static final String METADATA_NAME = "add_gathering_retailwarehouse";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("storagearea_id")
    private UUID storageAreaId;

    @JsonProperty("retail_warehouse")
    private RetailWarehouse retailWarehouse;

    @JsonProperty("order_type")
    private DocOrderType orderType;

    @JsonProperty("add_gathering_params")
    private AddGatheringParams addGatheringParams;

    /**
     * Not copied by either copy path and excluded from equals and hashCode, so changing it does
     * not alter equality or hashing.
     */
    private boolean selected;


    /**
     * Creates a default params object so the flat setters have a target from the start.
     */
    public AddGatheringRetailWarehouse() {
        this.addGatheringParams = new AddGatheringParams();
    }

    public AddGatheringRetailWarehouse(AddGatheringRetailWarehouse src) {
        // With a null source nothing is assigned, leaving addGatheringParams null as well. Flat
        // reads then give false or 0, and flat writes are ignored.
        if (src == null) return;

        this.id = src.id;
        this.storageAreaId = src.storageAreaId;
        this.retailWarehouse = src.retailWarehouse;
        this.orderType = src.orderType;
        // The warehouse and order type references are shared, but the params are duplicated so the
        // two records' limits change independently.
        this.addGatheringParams = new AddGatheringParams(src.addGatheringParams);
    }

    /**
     * Does not read the receiver's fields. agrw must be non-null, and the new record gets a null
     * id and selected false.
     */
    public AddGatheringRetailWarehouse copyFrom(AddGatheringRetailWarehouse agrw) {
        AddGatheringRetailWarehouse newAgrw = new AddGatheringRetailWarehouse();
        newAgrw.storageAreaId = agrw.storageAreaId;
        newAgrw.retailWarehouse = agrw.retailWarehouse;
        newAgrw.orderType = agrw.orderType;
        newAgrw.addGatheringParams = new AddGatheringParams(agrw.addGatheringParams);
        return newAgrw;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getStorageAreaId() {
        return storageAreaId;
    }

    public void setStorageAreaId(UUID storageAreaId) {
        this.storageAreaId = storageAreaId;
    }

    public RetailWarehouse getRetailWarehouse() {
        return retailWarehouse;
    }

    public void setRetailWarehouse(RetailWarehouse retailWarehouse) {
        this.retailWarehouse = retailWarehouse;
    }

    public DocOrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(DocOrderType orderType) {
        this.orderType = orderType;
    }

    public AddGatheringParams getAddGatheringParams() {
        return addGatheringParams;
    }

    public void setAddGatheringParams(AddGatheringParams addGatheringParams) {
        this.addGatheringParams = addGatheringParams;
    }

    /**
     * Hidden from JSON so the flag is serialized once, inside add_gathering_params.
     */
    @JsonIgnore
    public boolean isAllowAddGathering() {
        return addGatheringParams != null ? addGatheringParams.isAllowAddGathering() : false;
    }

    @JsonIgnore
    public void setAllowAddGathering(boolean allowAddGathering) {
        // Without a params object the value is not kept anywhere.
        if (addGatheringParams == null) {
            return;
        }

        addGatheringParams.setAllowAddGathering(allowAddGathering);
    }

    @JsonIgnore
    public boolean isAllowAddGatheringAltPlaces() {
        return addGatheringParams != null ? addGatheringParams.isAllowAddGatheringAltPlaces() : false;
    }

    @JsonIgnore
    public void setAllowAddGatheringAltPlaces(boolean allowAddGatheringAltPlaces) {
        if (addGatheringParams == null) {
            return;
        }

        addGatheringParams.setAllowAddGatheringAltPlaces(allowAddGatheringAltPlaces);
    }

    @JsonIgnore
    public int getMaxAddGatheringCount() {
        return addGatheringParams != null ? addGatheringParams.getMaxAddGatheringCount() : 0;
    }

    @JsonIgnore
    public void setMaxAddGatheringCount(int maxAddGatheringCount) {
        if (addGatheringParams == null) {
            return;
        }

        addGatheringParams.setMaxAddGatheringCount(maxAddGatheringCount);
    }

    @JsonIgnore
    public int getMinCompletionForAddGathering() {
        return addGatheringParams != null ? addGatheringParams.getMinCompletionForAddGathering() : 0;
    }

    @JsonIgnore
    public void setMinCompletionForAddGathering(int minCompletionForAddGathering) {
        if (addGatheringParams == null) {
            return;
        }

        addGatheringParams.setMinCompletionForAddGathering(minCompletionForAddGathering);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Only the exact same class can match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        boolean res = false;

        AddGatheringRetailWarehouse that = (AddGatheringRetailWarehouse) o;
        {
            // The nested params are compared field by field via AddGatheringParams.equals. The
            // selected flag does not count.
            res = Objects.equals(id, that.id)
                    && Objects.equals(storageAreaId, that.storageAreaId)
                    && Objects.equals(retailWarehouse, that.retailWarehouse)
                    && Objects.equals(orderType, that.orderType)
                    && Objects.equals(addGatheringParams, that.addGatheringParams);
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Covers exactly the five fields equals compares.
        return Objects.hash(id, storageAreaId, retailWarehouse, orderType, addGatheringParams);
    }
}
