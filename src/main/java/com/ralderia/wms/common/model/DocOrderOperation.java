/*
 * Enumerates three operations, each carrying a fixed integer code and a display key string.
 */
package com.ralderia.wms.common.model;

public enum DocOrderOperation {
    TASTING(1, "docorderoperation.tasting"),
    REALIZATION(2, "docorderoperation.realization"),
    MOVING(3, "docorderoperation.moving");

    private final int value;
    private final String display;

    DocOrderOperation(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return this.value;
    }

    public String getDisplay() {
        return this.display;
    }

    /**
     * Finds the constant by a linear scan over values(), so asEnum(3) returns MOVING, while an
     * unmatched code such as 0 or 4 throws IllegalArgumentException instead of returning null.
     */
    public static DocOrderOperation asEnum(int value) {
        for (DocOrderOperation type : DocOrderOperation.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }

        throw new IllegalArgumentException("No DocOrderOperation enum constant for value " + value);
    }
}
