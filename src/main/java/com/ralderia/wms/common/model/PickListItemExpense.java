/*
 * Adds expense-specific metadata names to a pick list item, plus a display color that flags items
 * whose item quantity exceeds the order quantity.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PickListItemExpense extends PickListItem{

    public static final String METADATA_NAME = "picklistitem_expense";
    public static final String SHORT_METADATA_NAME = "picklistitem_expense_short";
    public static final String AFTERCONTROL_METADATA_NAME = "picklistitem_expense_aftercontrol";
    public static final String SHORT_AFTERCONTROL_METADATA_NAME = "picklistitem_expense_aftercontrol_short";
    public static final String FINISH_METADATA_NAME = "picklistitem_expense_finish";

    public PickListItemExpense() {
    }

    public PickListItemExpense(PickListItem src) {
        super(src);
    }

    /**
     * Kept out of JSON. Returns "blue" when the order quantity is null or below the item quantity,
     * and empty otherwise; for example, order 5 against item 6 gives "blue", while order 6 against
     * item 6 gives "".
     */
    @JsonIgnore
    public String getColor() {
        Double itemQuantity = getItemQuantity();
        // For unit type 2, the comparison uses the item quantity after product.getValueMinusDelta.
        if (product.getUnit().getUnitType() == 2) {
            itemQuantity = product.getValueMinusDelta(itemQuantity);
        }
        Double orderQuantity = getOrderQuantity();
        if (orderQuantity != null && !(orderQuantity < itemQuantity))
            return "";
        else
            return "blue";
    }

}
