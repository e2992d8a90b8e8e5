/*
 * Pairs each cell side with a one-letter code and a display key; asString gives the code, and
 * asEnum turns a code back into its constant by scanning values() in declaration order.
 */
package com.ralderia.wms.common.model;

/**
 * Сторона ячейки хранения
 */
public enum StoragePlaceSide {
    /**
     * Левая
     */
    LEFT("L", "storageplaceside.left"),
    /**
     * Правая
     */
    RIGHT("R", "storageplaceside.right");

    private final String value;

    private final String display;

    StoragePlaceSide(String value, String display) {
        this.value = value;
        this.display = display;
    }

    public String asString() {
        return this.value;
    }

    public String getDisplay() {
        return this.display;
    }

    /**
     * Matching is exact and case-sensitive, so "L" gives LEFT but "l" throws
     * IllegalArgumentException; a null value throws NullPointerException from the equals call.
     */
    public static StoragePlaceSide asEnum(String value) {
        for (StoragePlaceSide side : StoragePlaceSide.values()) {
            if (value.equals(side.asString())) {
                return side;
            }
        }
        throw new IllegalArgumentException("No StoragePlaceSide enum constant for value " + value);
    }
}
