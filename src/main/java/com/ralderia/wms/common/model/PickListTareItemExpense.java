/*
 * Adds a color derived from the inherited quantity getters to PickListTareItem, along with its own
 * metadata names. The copy constructor reuses the parent's shallow copy.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PickListTareItemExpense extends PickListTareItem {
    
    public static final String SHORT_METADATA_NAME = "picklisttareitem_expense_short";
    public static final String METADATA_NAME = "picklisttareitem_expense";
    
    public PickListTareItemExpense(){
    }
    
    public PickListTareItemExpense(PickListTareItem src){
        super(src);
    }
    
    /**
     * Returns "" when the order quantity covers the item quantity and "blue" otherwise. For
     * example, order 5 with item 3 gives "", order 2 with item 3 gives "blue", and an item with no
     * task tare, whose getOrderQuantity is null, also gives "blue".
     */
    @JsonIgnore
    public String getColor(){
        String color="";
        
        Integer itemQuantity = getItemQuantity();
        Integer orderQuantity = getOrderQuantity();
        
        if(orderQuantity != null && orderQuantity >= itemQuantity){
            color = "";
        } else {
            color = "blue";
        }
        
        return color;
    }
    
}
