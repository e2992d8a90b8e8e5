/*
 * Holds one accepted line of an order for the acceptance report. It binds product code, quantity,
 * entity code, batch and quality code to snake_case JSON names, and @JsonIgnore keeps orderId out
 * of JSON.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Позиция заказ.накладной для передачи фактического приемки
 */
public class OrderAcceptanceReportItem {

    /**
     * id заказа-накладной
     */
    @JsonIgnore
    private UUID orderId;

    /**
     * Артикул
     */
    @JsonProperty("product_code")
    private String prodCode;

    /**
     * Кол-во в ЕИ
     */
    @JsonProperty("quantity")
    private Double quantity;

    /**
     * Код партии
     */
    @JsonProperty("entity_code")
    private String entityCode;
    /**
     * Партия
     */
    @JsonProperty("batch")
    private String batch;
    /**
     * Код качества
     */
    @JsonProperty("quality_code")
    private String qualityCode;

    /**
     * Bound to the JSON name product_code, not prodCode.
     */
    public String getProdCode() {
        return prodCode;
    }

    public void setProdCode(String prodCode) {
        this.prodCode = prodCode;
    }

    /**
     * This is a boxed Double, so a missing quantity stays null rather than 0.0, and callers that
     * unbox it must check for null first.
     */
    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getBatch() {
        return batch;
    }

    /**
     * batch and entity_code are separate JSON fields, and setting one does not change the other.
     */
    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getQualityCode() {
        return qualityCode;
    }

    public void setQualityCode(String qualityCode) {
        this.qualityCode = qualityCode;
    }
}
