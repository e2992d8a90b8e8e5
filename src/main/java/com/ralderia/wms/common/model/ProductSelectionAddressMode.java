/*
 * Three ways a product selection address can map, each with a fixed integer code and a display
 * string; asEnum turns a stored code back into a constant.
 */
package com.ralderia.wms.common.model;

public enum ProductSelectionAddressMode {
    ONETOONE(1, "productselectionaddress.mode.onetoone"),
    MANYTOONE(2, "productselectionaddress.mode.manytoone"),
    ONETOMANY(3, "productselectionaddress.mode.onetomany");

    private final int value;
    private final String display;

    ProductSelectionAddressMode(int value, String display) {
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
     * Scans constants in declaration order and returns the first whose code matches, so asEnum(2)
     * gives MANYTOONE; any code outside 1 to 3 throws.
     */
    public static ProductSelectionAddressMode asEnum(int value) {
        for(ProductSelectionAddressMode type: ProductSelectionAddressMode.values()) {
            if(value == type.asInt()) {
                return type;
            }
        }

        throw new IllegalArgumentException("No ProductSelectionAddressMode enum constant for value "+String.valueOf(value));
    }
}
