/*
 * Extends a control-list row with the employee and with the order quantity and weight that applied
 * when the row was recorded. It then compares those against the linked order item. getDifference
 * subtracts the order item's figure from the stored order figure. getColor turns that sign into a
 * highlight, unless the TaskOrderItem tolerance checks accept the deviation.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ControlListItemHistory extends ControlListItem {
    /**
     * Hides the inherited METADATA_INCOME_NAME when accessed through this class.
     */
    public static final String METADATA_INCOME_NAME = "controllistitem_history_income";
    public static final String METADATA_EXPENSE_NAME = "controllistitem_history_expense";

    @JsonProperty("employee")
    private Employee employee;

    /**
     * Read together with orderWeight by getOrderProductQuantity, which picks one of them by the
     * finish product's unit.
     */
    @JsonProperty("order_quantity")
    private Double orderQuantity;

    @JsonProperty("order_weight")
    private Double orderWeight;

    public ControlListItemHistory(){
    }

    /**
     * Copies the inherited fields through the base copy constructor, then this class's three
     * fields; the employee reference is shared, not duplicated.
     */
    public ControlListItemHistory(ControlListItemHistory src){
        super(src);
        this.employee = src.employee;
        this.orderQuantity = src.orderQuantity;
        this.orderWeight = src.orderWeight;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Double getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(Double orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public Double getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(Double orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Picks the order item's weight or quantity by the finish product's unit; null when either the
     * order item or the finish product is missing.
     */
    @Override
    @JsonIgnore
    public Double getItemQuantity() {
        if ((orderItem != null) && (finishProduct != null)) {
            // unit type 2 is measured by weight
            if ((finishProduct.getUnit() != null) && (finishProduct.getUnit().getUnitType() == 2)) {
                return orderItem.getWeight();
            } else {
                return orderItem.getQuantity();
            }
        } else {
            return null;
        }
    }

    /**
     * Stored order figure chosen by the same unit rule: orderWeight for unit type 2, orderQuantity
     * otherwise or when the unit is null.
     */
    @JsonIgnore
    public Double getOrderProductQuantity() {
        if (finishProduct != null) {
            if ((finishProduct.getUnit() != null) && (finishProduct.getUnit().getUnitType() == 2)) {
                return orderWeight;
            } else {
                return orderQuantity;
            }
        } else {
            return null;
        }
    }

    /**
     * Defective rows get no difference. Otherwise it is the stored order figure minus the order
     * item's figure. Example: orderQuantity 12, order item quantity 10 → 2. Null if either is
     * missing.
     */
    @JsonIgnore
    public Double getDifference() {
        if ((finishQuality != null) && finishQuality.isDefect()) {
            return null;
        }
        Double quantity = getItemQuantity();
        Double order_quantity = getOrderProductQuantity();
        if ((quantity != null) && (order_quantity != null)) {
            return order_quantity - quantity;
        } else {
            return null;
        }
    }

    /**
     * Positive differences become "yellow" and negative ones "blue". Each applies only when the
     * matching TaskOrderItem check returns false, and a zero or null difference gives "".
     */
    @Override
    @JsonIgnore
    public String getColor() {
        if ((finishQuality != null) && finishQuality.isDefect()) {
            return "red";
        } else if (orderItem == null) {
            return "gray";
        } else {
            Double difference = getDifference();
            if (difference != null) {
                Double quantity = getItemQuantity();
                Double order_quantity = getOrderProductQuantity();
                if (difference > 0) {
                    if (TaskOrderItem.checkPermissibleAdditional(finishProduct, quantity, order_quantity)) {
                        return "";
                    } else {
                        return "yellow";
                    }
                } else if (difference < 0) {
                    if (TaskOrderItem.checkPermissibleMissing(finishProduct, quantity, order_quantity)) {
                        return "";
                    } else {
                        return "blue";
                    }
                }
            }
            return "";
        }
    }
}
