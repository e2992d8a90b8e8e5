/*
 * Carries one tare line of an order report between JSON and Java objects, holding the tare type
 * code and its quantity; the quantity is a primitive, so it reads as 0.0 when never set.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrderReportTare {
    @JsonProperty("tare_type_code")
    private String tareCode;
    @JsonProperty("quantity")
    private double quantity;

    public String getTareCode() {
        return tareCode;
    }

    public void setTareCode(String tareCode) {
        this.tareCode = tareCode;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
