/*
 * Lists the three outcomes of confirming an inventory discrepancy, each with an integer code from
 * 1 to 3 and a dotted display string.
 */
package com.ralderia.wms.common.model;

public enum InventoryConfirmationStatus {

    /**
     * getDisplay returns the dotted string exactly as stored here, not a readable label.
     */
    NOTFOUND(1, "inventoryconfirmationstatus.notfound"),
    CONFIRM(2, "inventoryconfirmationstatus.confirm"),
    CANCEL(3, "inventoryconfirmationstatus.cancel");

    private final int value;
    private final String display;

    InventoryConfirmationStatus(int value, String display) {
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
     * Scans all constants for the given code: 2 returns CONFIRM, while 0, 4 or any other unlisted
     * code throws IllegalArgumentException.
     */
    public static InventoryConfirmationStatus asEnum(int value) {
        for (InventoryConfirmationStatus type: InventoryConfirmationStatus.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No InventoryConfirmationStatus enum constant for value " + value);
    }

}
