/*
 * Holds one line of a route, tying a numbered position to an order and carrying that order's
 * entity and tare weights for JSON exchange. Convenience getters excluded from JSON read through
 * the order and return null when no order is set, and the product weight is derived from the two
 * weights. Equality compares the order and the route by id only, so an item matches a copy whose
 * references are different objects.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class RouteItem {

    public static final String METADATA_NAME = "routeitem";
    public static final String SET_METADATA_NAME = "set_routeitem";

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("num")
    private Integer num;
    @JsonProperty("order")
    private DocOrder order;
    @JsonProperty("route")
    private Route route;
    @JsonProperty("order_entity_weight")
    private Double orderEntityWeight;
    @JsonProperty("order_tare_weight")
    private Double orderTareWeight;
    /**
     * Kept out of JSON, so a deserialized item starts with deleted false.
     */
    @JsonIgnore
    private boolean deleted;

    public RouteItem() {}

    /**
     * Shallow copy: the order and route are shared with the source, which is why Route's copy
     * constructor yields items still pointing at the source route. A null source leaves all fields
     * unset.
     */
    public RouteItem(RouteItem src) {
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.num = src.num;
        this.order = src.order;
        this.route = src.route;
        this.orderEntityWeight = src.orderEntityWeight;
        this.orderTareWeight = src.orderTareWeight;
        this.deleted = src.deleted;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Double getOrderEntityWeight() {
        return orderEntityWeight;
    }

    public void setOrderEntityWeight(Double orderEntityWeight) {
        this.orderEntityWeight = orderEntityWeight;
    }

    public Double getOrderTareWeight() {
        return orderTareWeight;
    }

    public void setOrderTareWeight(Double orderTareWeight) {
        this.orderTareWeight = orderTareWeight;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JsonIgnore
    public Double getProductWeight() {
        // Unset weights count as zero: order entity 50.0 with tare 2.5 gives 47.5, and with both
        // unset the result is 0.0.
        Double value1 = this.orderEntityWeight;
        Double value2 = this.orderTareWeight;
        if (value1 == null) {
            value1 = 0.0;
        }
        if (value2 == null) {
            value2 = 0.0;
        }
        return value1 - value2;
    }

    @JsonIgnore
    public DocOrderType getOrderType() {
        // This getter and the order-derived getters below return null when no order is set and
        // otherwise pass through the order's value.
        if (this.order != null) {
          return this.order.getType();
        }
        return null;
    }

    @JsonIgnore
    public String getOrderCode() {
      if (this.order != null) {
        return this.order.getCode();
      }
      return null;
    }

    @JsonIgnore
    public LocalDateTime getOrderCreateDate() {
      if (this.order != null) {
        return this.order.getCreateDate();
      }
      return null;
    }

    @JsonIgnore
    public String getOrderCounterpartyShortName() {
      if (this.order != null) {
        return this.order.getCounterpartyShortName();
      }
      return null;
    }

    @JsonIgnore
    public String getOrderRecipientName() {
      if (this.order != null) {
        return this.order.getRecipientName();
      }
      return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // With an order, the text is a leading space followed by the order's text. Without one it
        // falls back to the number, or to an empty string when that is unset too.
        if (this.order != null) {
            sb.append(" ").append(this.order.toString());
        } else {
            if (this.num != null) {
                sb.append(this.num);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RouteItem routeItem = (RouteItem) o;
        // Weights are not compared, and order and route match by id alone, with both null counting
        // as a match. Two items with equal ids and numbers but different order weights are
        // therefore equal.
        return Objects.equals(this.id, routeItem.id)
                && Objects.equals(this.num, routeItem.num)
                && ((this.order == null && routeItem.order == null) || (this.order != null && routeItem.order != null
                && Objects.equals(this.order.getId(), routeItem.order.getId())))
                && ((this.route == null && routeItem.route == null) || (this.route != null && routeItem.route != null &&
                Objects.equals(this.route.getId(), routeItem.route.getId())))
                && this.deleted == routeItem.deleted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.num, this.order, this.route, this.deleted);
    }

}
