/*
 * Holds a moving order report for JSON: document code, type, creation and finish dates, barcode,
 * operation, report lines and tares. It has no logic of its own. Values pass through plain getters
 * and setters or through Jackson, using the snake_case names in the annotations.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;

public class OrderMovingReport {

    /*
     * Документ
     */
    @JsonProperty(value = "doc_order_code")
    private String orderCode;

    /**
     * Both dates use this package's LocalDateTimeSerializer and LocalDateTimeDeserializer for
     * their JSON form.
     */
    @JsonProperty(value = "doc_order_create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderCreateDate;

    /**
     * Primitive int, so a report whose JSON lacks is_order reads 0.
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

    @JsonProperty(value = "doc_order_finish_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderFinishDate;

    /*
     * Операция
     */
    @JsonProperty(value = "order_operation")
    private Integer orderOperation;

    /*
     * Строки
     */
    @JsonProperty(value = "items")
    private List<OrderMovingReportItem> items;

    /*
     * Тара
     */
    @JsonProperty(value = "tares")
    private List<OrderReportTare> tares;

    /**
     * Leaves every field at its default, with both lists null.
     */
    public OrderMovingReport() {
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

    public LocalDateTime getOrderFinishDate() {
        return orderFinishDate;
    }

    public void setOrderFinishDate(LocalDateTime orderFinishDate) {
        this.orderFinishDate = orderFinishDate;
    }

    /**
     * Integer rather than int, so null stands for an operation that was not given.
     */
    public Integer getOrderOperation() {
        return orderOperation;
    }

    public void setOrderOperation(Integer orderOperation) {
        this.orderOperation = orderOperation;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it change the report. It is null
     * until set or deserialized.
     */
    public List<OrderMovingReportItem> getItems() {
        return items;
    }

    public void setItems(List<OrderMovingReportItem> items) {
        this.items = items;
    }

    /**
     * Like the items, this is the live list and may be null.
     */
    public List<OrderReportTare> getTares() {
        return tares;
    }

    public void setTares(List<OrderReportTare> tares) {
        this.tares = tares;
    }
}
