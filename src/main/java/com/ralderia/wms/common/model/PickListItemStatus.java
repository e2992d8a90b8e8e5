/*
 * Defines the statuses used by pick-list items and tare items. Each status has a numeric code and
 * a display string, and asEnum turns a stored code back into its constant.
 */
package com.ralderia.wms.common.model;

public enum PickListItemStatus {
    WORK(1,"picklistitemstatus.work"),
    CONFIRM(2, "picklistitemstatus.confirm"),
    CANCEL(3, "picklistitemstatus.cancel"),
    FOR_SELECTION(4, "picklistitemstatus.forselection"),
    SELECTION_PROCESS(5, "picklistitemstatus.selectionprocess"),
    SELECTED(6, "picklistitemstatus.selected"),
    
    /**
     * RESERVE and LEFTOFF use codes 100 and 101 and have an empty display string, unlike the six
     * constants above.
     */
    RESERVE(100, ""),
    LEFTOFF(101, "");

    private final int value;
    private final String display;
    
    PickListItemStatus(int value, String display) {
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
     * Scans values() for a matching code. asEnum(6) gives SELECTED, while a code no constant uses,
     * such as 7, throws IllegalArgumentException instead of returning null.
     */
    public static PickListItemStatus asEnum(int value) {
        for (PickListItemStatus type : PickListItemStatus.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No PickListItemStatus enum constant for value " + value);
    }
}
