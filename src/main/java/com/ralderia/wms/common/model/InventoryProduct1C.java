/*
 * Carries an id and quantity pair through JSON, with no behavior beyond the accessors.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Product of an inventory document exchanged with 1C, with its quantity.
 */
public class InventoryProduct1C {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("quantity")
    private Double quantity;

    /**
     * With no equals or hashCode of its own, two instances are equal only when they are the same
     * object.
     */
    public InventoryProduct1C() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }
}
