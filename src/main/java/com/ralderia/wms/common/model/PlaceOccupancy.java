/*
 * Pairs each place occupancy state with an integer code and a display key, and maps a code back to
 * its state.
 */
package com.ralderia.wms.common.model;

public enum PlaceOccupancy {
    FREE(1, "placeoccupancy.free"),
    OCCUPIED(2, "placeoccupancy.occupied");

    private final int value;
    private final String display;

    PlaceOccupancy(int value, String display)
    {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return this.value;
    }

    public String getDisplay() { return this.display; }


    /**
     * Scans values() in order; 2 yields OCCUPIED, while an unmapped code such as 0 throws instead
     * of returning null.
     */
    public static PlaceOccupancy asEnum(int value) {
        for (PlaceOccupancy type : PlaceOccupancy.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No PlaceOccupancy enum constant for value " + value);
    }



}
