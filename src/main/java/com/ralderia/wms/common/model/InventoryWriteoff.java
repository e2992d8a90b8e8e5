/*
 * Describes an inventory write-off for exchange as JSON: the order code and creation time, a
 * barcode, the write-off code and the affected products. It mirrors the surplus record except that
 * write_off_code replaces surplus_code. With no explicit constructor, every field, including the
 * product list, stays null until a setter or Jackson assigns it.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;

public class InventoryWriteoff {

    /**
     * Kept under the JSON key "doc_order_code" while the Java field is named orderCode, so only a
     * change to the annotation alters the wire format.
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

    @JsonProperty("writeoff_code")
    private String writeoffCode;

    /**
     * Stays null when the JSON has no "products" key, so callers need a null check before
     * iterating.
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

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setOrderCreateDate(LocalDateTime orderCreateDate) {
        this.orderCreateDate = orderCreateDate;
    }

    public String getWriteoffCode() {
        return writeoffCode;
    }

    public void setWriteoffCode(String writeoffCode) {
        this.writeoffCode = writeoffCode;
    }

    public List<InventoryProduct1C> getProducts() {
        return products;
    }

    public void setProducts(List<InventoryProduct1C> products) {
        this.products = products;
    }

}
