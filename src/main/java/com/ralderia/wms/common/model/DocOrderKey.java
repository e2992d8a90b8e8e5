/*
 * Pairs an order code string with a creation LocalDateTime, mapped to the JSON keys doc_order_code
 * and doc_order_create_date. The date passes through the package's LocalDateTimeSerializer and
 * LocalDateTimeDeserializer, and the getters and setters simply read and replace the two fields.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

public class DocOrderKey {

    @JsonProperty("doc_order_code")
    private String orderCode;

    @JsonProperty("doc_order_create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime orderCreateDate;

    public String getOrderCode() {
        return this.orderCode;
    }

    public void setOrderCode(String value) {
        this.orderCode = value;
    }

    public LocalDateTime getOrderCreateDate() {
        return this.orderCreateDate;
    }

    public void setOrderCreateDate(LocalDateTime value) {
        this.orderCreateDate = value;
    }

}
