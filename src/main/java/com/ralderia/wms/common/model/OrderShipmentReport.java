/*
 * Holds a shipment order report for JSON: document code, type, creation date, barcode, invoice id,
 * operation, report lines, tares and shipment entities. Compared with the moving report, it has no
 * finish date but adds the invoice id and the entities list. It has no logic beyond getters and
 * setters.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

public class OrderShipmentReport {

    /*
     * Документ
     */
    @JsonProperty(value = "doc_order_code")
    private String orderCode;

    /**
     * Both date annotations route the value through this package's LocalDateTime serializer and
     * deserializer.
     */
    @JsonProperty(value = "doc_order_create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderCreateDate;

    /**
     * Primitive int, so a missing is_order reads 0.
     */
    @JsonProperty(value = "is_order")
    private int orderFlag;

    @JsonProperty(value = "doc_order_type")
    private String orderType;

    /*
     * Штрих-код
     */
    @JsonProperty(value = "barcode")
    private String barcode;

    /**
     * Serialized as doc_order_invoice_id; it stays null when the JSON lacks it.
     */
    @JsonProperty(value = "doc_order_invoice_id")
    private UUID invoiceId;


    /*
     * Операция
     */
    @JsonProperty(value = "order_operation")
    private Integer orderOperation;

    /*
     * Строки
     */
    @JsonProperty(value = "items")
    private List<OrderShipmentReportItem> items;

    /*
     * Тара
     */
    @JsonProperty(value = "tares")
    private List<OrderReportTare> tares;


    /**
     * Shipment entities, serialized as entities; like the other lists it is null until set.
     */
    @JsonProperty(value = "entities")
    private List<ShipmentEntity> entities;


    /**
     * Leaves all three lists and every other object field null.
     */
    public OrderShipmentReport() {
        super();
    }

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

    public int getOrderFlag() {
        return orderFlag;
    }

    public void setOrderFlag(int orderFlag) {
        this.orderFlag = orderFlag;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public UUID getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(UUID invoiceId) {
        this.invoiceId = invoiceId;
    }

    /**
     * Integer rather than int, so null means no operation was given.
     */
    public Integer getOrderOperation() {
        return orderOperation;
    }

    public void setOrderOperation(Integer orderOperation) {
        this.orderOperation = orderOperation;
    }

    /**
     * Returns the stored list itself, so edits through it change the report.
     */
    public List<OrderShipmentReportItem> getItems() {
        return items;
    }

    public void setItems(List<OrderShipmentReportItem> items) {
        this.items = items;
    }

    public List<OrderReportTare> getTares() {
        return tares;
    }

    public void setTares(List<OrderReportTare> tares) {
        this.tares = tares;
    }

    public List<ShipmentEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<ShipmentEntity> entities) {
        this.entities = entities;
    }
}
