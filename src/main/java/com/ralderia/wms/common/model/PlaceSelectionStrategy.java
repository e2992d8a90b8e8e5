/*
 * Maps each place selection strategy to a stable integer code and a display string, with asInt and
 * asEnum converting between the two.
 */
package com.ralderia.wms.common.model;

public enum PlaceSelectionStrategy {

    BYTOTALQUANTITY(1, "placeselectionstrategy.byproductquantity"),

    BYPLACEPRIORITY(2, "placeselectionstrategy.byplacepriority");

    private final int value;
    private final String display;

    PlaceSelectionStrategy(int value, String display) {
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
     * Scans all constants for a matching code, so asEnum(2) gives BYPLACEPRIORITY while an
     * unmatched code such as 3 throws IllegalArgumentException.
     */
    public static PlaceSelectionStrategy asEnum(int value) {
        for (PlaceSelectionStrategy type : values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No PlaceSelectionStrategy enum constant for value " + value);
    }

}
