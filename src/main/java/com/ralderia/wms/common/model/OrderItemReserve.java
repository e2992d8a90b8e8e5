/*
 * Adds a reserved product quantity, serialized as product_reserve, to an order item. Building it
 * from a plain OrderItem leaves the reserve null, while copying from another OrderItemReserve
 * carries the reserve over.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrderItemReserve extends OrderItem {

    public static final String VIEW_METADATA_NAME = "orderitem_reserve_view";

    @JsonProperty(value = "product_reserve")
    private Double productReserve;

    public OrderItemReserve(OrderItem src) {
        super(src);
    }

    public OrderItemReserve(OrderItemReserve src) {
        super(src);
        if (src==null) return;
        this.productReserve = src.productReserve;
    }

    public Double getProductReserve() {
        return productReserve;
    }

    public void setProductReserve(Double productReserve) {
        this.productReserve = productReserve;
    }

}
