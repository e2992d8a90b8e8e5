/*
 * Links one order item to a product shortage reason, with a flag serialized as after_control. The
 * JSON names come from the JsonProperty annotations.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class OrderItemReasonProductShortage {

    public static final String METADATA_NAME = "orderitemreasonproductshortage";

    @JsonProperty(value = "id")
    private java.util.UUID id;

    @JsonProperty(value = "order_item")
    private OrderItem orderItem;

    @JsonProperty(value = "reason_product_shortage")
    private ReasonProductShortage reasonProductShortage;
    
    /**
     * A primitive, so it reads false when the JSON omits it.
     */
    @JsonProperty(value = "after_control")
    protected boolean afterControl;

    public OrderItemReasonProductShortage() {
        super();
    }

    /**
     * Copies field by field. The order item and the reason are the same objects as in the source,
     * not copies. A null source leaves every field at its default.
     */
    public OrderItemReasonProductShortage(OrderItemReasonProductShortage src) {
        super();
        if (src==null) return;
        this.id = src.id;
        this.orderItem = src.orderItem;
        this.reasonProductShortage = src.reasonProductShortage;
        this.afterControl = src.afterControl;
    }

    public java.util.UUID getId() {
        return id;
    }

    public void setId(java.util.UUID id) {
        this.id = id;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public ReasonProductShortage getReasonProductShortage() {
        return reasonProductShortage;
    }

    public void setReasonProductShortage(ReasonProductShortage reasonProductShortage) {
        this.reasonProductShortage = reasonProductShortage;
    }

    public boolean isAfterControl() {
        return afterControl;
    }

    public void setAfterControl(boolean afterControl) {
        this.afterControl = afterControl;
    }
}
