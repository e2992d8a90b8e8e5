/*
 * Lists the assignment kinds, each paired with a fixed integer code and a display string, and maps
 * integer codes back to constants.
 */
package com.ralderia.wms.common.model;

public enum AssignmentType {
    RECEPTION (1, "assignmenttype.reception"),
    PLACEMENT (2, "assignmenttype.placement"),
    MOVING (3, "assignmenttype.moving"),
    GATHERING (4, "assignmenttype.gathering"),
    SHIPMENT (5, "assignmenttype.shipment"),
    REPLENISHMENT (6, "assignmenttype.replenishment"),
    CONTROL (7, "assignmenttype.control"),
    OPERATION (8, "assignmenttype.operation"),
    INVENTORY (9, "assignmenttype.inventory"),
    GATHERING_TARE (10, "assignmenttype.gatheringtare"),
    PLACEMENT_TARE (11, "assignmenttype.placementtare"),
    MOVING_TARE (12, "assignmenttype.movingtare");
    /**
     * The integer codes run 1 to 12 without repeats, and asEnum returns the first match, so each
     * code must stay unique.
     */
    private final int value;
    private final String display;
    
    AssignmentType(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return value;
    }

    public String getDisplay() {
        return display;
    }
    
    /**
     * Scans values() linearly: asEnum(4) returns GATHERING, while 0 or 13 throws
     * IllegalArgumentException rather than returning null.
     */
    public static AssignmentType asEnum(int value) {
        for (AssignmentType t : values()) {
            if (value == t.asInt()) {
                return t;
            }            
        }
        throw new IllegalArgumentException("No AssignmentType enum constant for value " + value);
    }
}
