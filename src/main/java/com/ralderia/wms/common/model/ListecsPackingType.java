/*
 * Ranks packing levels from single unit to pallet, each with an integer code from 1 to 5 and a
 * dotted display string, and converts between codes and constants.
 */
package com.ralderia.wms.common.model;

public enum ListecsPackingType {

    /**
     * Codes rise with the size of the packing level, from UNIT at 1 to PALLET at 5.
     */
    UNIT(1, "product.packing.item"),
    SUBBOX(2, "product.packing.subbox"),
    BOX(3, "product.packing.box"),
    LAYER(4, "product.packing.layer"),
    PALLET(5, "product.packing.pallet");

    private final int value;
    private final String display;

    ListecsPackingType(int value, String display) {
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
     * A linear scan over values(): 3 returns BOX, while 0, 6 or any other unlisted code throws
     * IllegalArgumentException.
     */
    public static ListecsPackingType asEnum(int value) {
        for (ListecsPackingType type: ListecsPackingType.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No ListecsPackingType enum constant for value " + value);
    }

}
