/*
 * Links an order tare to a product-shortage reason under its own id, with an afterControl flag,
 * and maps the four fields to JSON names. The copy constructor assigns each field directly, so the
 * copy shares the same OrderTare and ReasonProductShortage objects. A null source leaves every
 * field at its default.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class OrderTareReasonProductShortage{

  public static final String METADATA_NAME = "ordertarereasonproductshortage";

  @JsonProperty("id")
  private UUID id;

  @JsonProperty("order_tare")
  private OrderTare orderTare;

  @JsonProperty("reason_product_shortage")
  private ReasonProductShortage reasonProductShortage;

  /**
   * Protected rather than private, so subclasses can read it directly. It is false unless set.
   */
  @JsonProperty("after_control")
  protected boolean afterControl;

  public OrderTareReasonProductShortage() {
  }

  public OrderTareReasonProductShortage(OrderTareReasonProductShortage src) {
    if (src == null) return;
    this.id = src.id;
    this.orderTare = src.orderTare;
    this.reasonProductShortage = src.reasonProductShortage;
    this.afterControl = src.afterControl;
  }


  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public OrderTare getOrderTare() {
    return orderTare;
  }

  public void setOrderTare(OrderTare orderTare) {
    this.orderTare = orderTare;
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
