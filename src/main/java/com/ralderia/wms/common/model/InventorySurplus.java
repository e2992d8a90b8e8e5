/*
 * Describes an inventory surplus for exchange as JSON: the order code and creation time, a
 * barcode, the surplus code and the affected products. There is no explicit constructor, so every
 * field, including the product list, stays null until a setter or Jackson assigns it.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;

public class InventorySurplus {

    /**
     * The Java name differs from the JSON key "doc_order_code", so renaming the field does not
     * change the wire format, but changing the annotation does.
     */
    @JsonProperty("doc_order_code")
    private String orderCode;

    /**
     * Converted by the project's own LocalDateTime serializer and deserializer classes rather than
     * Jackson's defaults.
     */
    @JsonProperty("doc_order_create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderCreateDate;

    @JsonProperty("barcode")
    private String barcode;

    @JsonProperty("surplus_code")
    private String surplusCode;

    /**
     * Left null when the JSON omits "products", so callers must check for null before iterating.
     */
    @JsonProperty("products")
    private List<InventoryProduct1C> products;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public LocalDateTime getOrderCreateDate() {
        return orderCreateDate;
    }

    public void setOrderCreateDate(LocalDateTime orderCreateDate) {
        this.orderCreateDate = orderCreateDate;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getSurplusCode() {
        return surplusCode;
    }

    public void setSurplusCode(String surplusCode) {
        this.surplusCode = surplusCode;
    }

    public List<InventoryProduct1C> getProducts() {
        return products;
    }

    public void setProducts(List<InventoryProduct1C> products) {
        this.products = products;
    }

}
