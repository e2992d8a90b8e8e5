/*
 * Lists the pick-list item types with a numeric code and a display string for each one, and maps
 * stored codes back to constants through asEnum.
 */
package com.ralderia.wms.common.model;

public enum PickListItemType {
    RECEPTION(1, "picklistitemtype.reception"),
    REPLENISHMENT(2, "picklistitemtype.replenishment"),
    MOVEMENT(3, "picklistitemtype.movement"),
    GATHERING(4, "picklistitemtype.gathering"),
    SHIPMENT(5, "picklistitemtype.shipment"),
    CONTROL(6, "picklistitemtype.control"),
    OPERATION(7, "picklistitemtype.operation");
    
    private final int value;
    private final String display;
    
    PickListItemType(int value, String display) {
        this.value = value;
        this.display = display;
    }
    
    public int asInt(){
        return value;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Scans values() for the matching code. asEnum(5) returns SHIPMENT, while 0 or 8 throws
     * IllegalArgumentException, so callers holding unchecked codes must be ready to catch it.
     */
    public static PickListItemType asEnum(int value) {
        for (PickListItemType type : PickListItemType.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No PickListItemType enum constant for value " + value);
    }
}
