/*
 * Carries the acceptance result of one order as a Jackson-mapped bean. Each field binds to a
 * snake_case JSON name, and the two timestamps go through the LocalDateTime serializer and
 * deserializer. The item and tare lists hold further beans. Accessors only store and return
 * values, with no checks or defaults beyond Java's own.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

/**
 * Заказ для передачи фактического приемки
 */
public class OrderAcceptanceReport {
    /**
     * Код заказа
     */
    @JsonProperty("doc_order_code")
    private String orderCode;

    /**
     * Дата создания заказа
     */
    @JsonProperty("doc_order_create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderCreateDate;

    /**
     * Признак заказа
     */
    @JsonProperty("is_order")
    private int orderFlag;

    /**
     * Код типа заказа
     */
    @JsonProperty("doc_order_type")
    private String orderType;

    /**
     * Сопутствующий ШК
     */
    @JsonProperty("barcode")
    private String barcode;

    /**
     * Дата завершения приемки
     */
    @JsonProperty("doc_order_finish_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderFinishDate;

    /**
     * id принятой накладной
     */
    @JsonProperty("doc_order_invoice_id")
    private UUID orderInvoiceId;

    /**
     * This field is boxed, unlike orderFlag, so it stays null when order_operation is absent or
     * null in the JSON.
     */
    @JsonProperty("order_operation")
    private Integer orderOperation;

    /**
     * Позиции заказа
     */
    @JsonProperty("items")
    private List<OrderAcceptanceReportItem> items;
    /**
     * Тары отчета по приему по накладной
     */
    @JsonProperty("tares")
    private List<OrderReportTare> tares;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * On input this expects the yyyy-MM-dd HH:mm:ss text read by LocalDateTimeDeserializer, and it
     * is null until set.
     */
    public LocalDateTime getOrderCreateDate() {
        return orderCreateDate;
    }

    public void setOrderCreateDate(LocalDateTime orderCreateDate) {
        this.orderCreateDate = orderCreateDate;
    }

    /**
     * This is a primitive int, so JSON without is_order leaves it at 0 rather than null.
     */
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

    /**
     * Read from doc_order_finish_date with the same pattern as the creation date.
     */
    public LocalDateTime getOrderFinishDate() {
        return orderFinishDate;
    }

    public void setOrderFinishDate(LocalDateTime orderFinishDate) {
        this.orderFinishDate = orderFinishDate;
    }

    /**
     * Jackson reads doc_order_invoice_id as a UUID string, and malformed text fails
     * deserialization.
     */
    public UUID getOrderInvoiceId() {
        return orderInvoiceId;
    }

    public void setOrderInvoiceId(UUID orderInvoiceId) {
        this.orderInvoiceId = orderInvoiceId;
    }

    public Integer getOrderOperation() {
        return orderOperation;
    }

    public void setOrderOperation(Integer orderOperation) {
        this.orderOperation = orderOperation;
    }

    /**
     * Returns null if items were never set or were absent in the JSON.
     */
    public List<OrderAcceptanceReportItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in this report.
     */
    public void setItems(List<OrderAcceptanceReportItem> items) {
        this.items = items;
    }

    public List<OrderReportTare> getTares() {
        return tares;
    }

    /**
     * As with setItems, the tare list is stored by reference, not copied.
     */
    public void setTares(List<OrderReportTare> tares) {
        this.tares = tares;
    }
}
