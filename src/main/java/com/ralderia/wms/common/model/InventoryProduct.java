/*
 * Holds one inventory line, made of an id, the product and its starting quantity, as Jackson maps
 * them to JSON. The copy constructor and equals with hashCode allow lines to be duplicated and
 * compared field by field.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Product of an inventory document with its quantity at the start of the inventory.
 */
public class InventoryProduct {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("product")
    private Product product;

    /**
     * Boxed, so an absent start quantity stays null rather than 0.0, and equals treats two nulls
     * as a match.
     */
    @JsonProperty("start_quantity")
    private Double startQuantity;

    public InventoryProduct() {
    }

    /**
     * The product object is shared with src, not copied, so changes made to it through the copy
     * show in the source line as well.
     */
    public InventoryProduct(InventoryProduct src) {
        this.id = src.id;
        this.product = src.product;
        this.startQuantity = src.startQuantity;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Double getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Double startQuantity) {
        this.startQuantity = startQuantity;
    }

    /**
     * Compares id, product and start quantity, with the product compared by Product's own equals;
     * hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InventoryProduct that = (InventoryProduct) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(product, that.product) &&
                Objects.equals(startQuantity, that.startQuantity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, product, startQuantity);
    }
}
