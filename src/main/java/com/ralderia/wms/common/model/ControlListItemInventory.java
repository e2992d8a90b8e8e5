/*
 * Wraps a control-list row used in an inventory and adds the employee and the inventory order
 * document. Most extra getters delegate to that order and return null when it is absent.
 * Difference and color differ from the base class: a missing start figure counts as nothing, and
 * newItem rather than the order item decides gray.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

public class ControlListItemInventory extends ControlListItem {

    @JsonProperty("employee")
    private Employee employee;

    /**
     * Source for most derived getters below; each of them returns null while this is unset.
     */
    @JsonProperty("order")
    private DocOrder order;

    public ControlListItemInventory(){
    }

    /**
     * Copies only the base fields; employee and order remain null.
     */
    public ControlListItemInventory(ControlListItem src) {
        super(src);
    }

    /**
     * The null check follows super(src), which already tolerates null, so a null source yields an
     * empty instance.
     */
    public ControlListItemInventory(ControlListItemInventory src){
        super(src);
        if (src == null) {
            return;
        }
        this.employee = src.employee;
        this.order = src.order;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    /**
     * Prefers the order's code; falls back to its inventory code only when the code is null.
     */
    @JsonIgnore
    public String getInventoryCode() {
        if (order == null) {
            return null;
        }
        if (order.getCode() != null) {
            return order.getCode();
        }
        return order.getInventoryCode();
    }

    /**
     * Unlike the base, a row with no start figure reports its whole finish figure. Example: start
     * null, finish 5 → 5, which getColor shows as "yellow". Null only when the finish figure is
     * missing.
     */
    @Override
    @JsonIgnore
    public Double getProductDifference() {
        Double start_quantity = getProductStartQuantity();
        Double finish_quantity = getProductQuantity();
        if ((start_quantity != null) && (finish_quantity != null)) {
            return finish_quantity - start_quantity;
        } else if ((start_quantity == null) && (finish_quantity != null)) {
            return finish_quantity;
        } else {
            return null;
        }
    }

    /**
     * Red for defect quality first, then gray for rows flagged newItem; otherwise the sign of
     * getProductDifference gives "yellow" for surplus, "blue" for shortfall, and "" for zero or
     * null.
     */
    @Override
    @JsonIgnore
    public String getColor() {
        if ((finishQuality != null) && finishQuality.isDefect()) {
            return "red";
        } else if (isNewItem()) {
            return "gray";
        } else {
            Double difference = getProductDifference();
            if (difference != null) {
                if (difference > 0) {
                    return "yellow";
                } else if (difference < 0) {
                    return "blue";
                }
            }
            return "";
        }
    }

    @JsonIgnore
    public String getCode() {
        if (order != null) {
            return order.getCode();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getCreateDate() {
        if (order != null) {
            return order.getCreateDate();
        }
        return null;
    }

    /**
     * Null when there is no order or the order has no warehouse.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if (order == null) {
            return null;
        }
        if (order.getWarehouse() == null) {
            return null;
        }
        return order.getWarehouse().getAffiliate();
    }

    @JsonIgnore
    public Warehouse getWarehouse() {
        if (order != null) {
            return order.getWarehouse();
        }
        return null;
    }

    @JsonIgnore
    public Employee getCreatedEmployee() {
        if (order != null) {
            return order.getCreatedEmployee();
        }
        return null;
    }

    @JsonIgnore
    public String getInventorySPTypeTypeNames() {
        if (order != null) {
            return order.getInventorySPTypeTypeNames();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getInventoryArea() {
        if (order != null) {
            return order.getInventoryArea();
        }
        return null;
    }

    /**
     * Returns a Boolean wrapper, so callers must handle null, which occurs when no order is
     * linked; the two flag getters below behave the same way.
     */
    @JsonIgnore
    public Boolean isByInventoryProducts() {
        if (order != null) {
            return order.isByInventoryProducts();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isByInventoryNomenclatureGroups() {
        if (order != null) {
            return order.isByInventoryNomenclatureGroups();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isByInventoryPlaces() {
        if (order != null) {
            return order.isByInventoryPlaces();
        }
        return null;
    }

    @JsonIgnore
    public String getComments() {
        if (order != null) {
            return order.getComments();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getChangeTime() {
        if (order != null) {
            return order.getChangeTime();
        }
        return null;
    }

}
