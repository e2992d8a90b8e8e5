/*
 * Maps the three selection strategies to the integer codes 1, 2 and 3, and back again.
 */
package com.ralderia.wms.common.model;

public enum SelectionStrategy {
    FIFO(1),
    FEFO(2),
    LIFO(3);

    private final int value;

    SelectionStrategy(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    /**
     * Any other value, such as 0 or 4, throws IllegalArgumentException instead of returning null.
     */
    public static SelectionStrategy asEnum(int value) {
        for (SelectionStrategy ss : SelectionStrategy.values()) {
            if (value == ss.asInt()) {
                return ss;
            }
        }
        throw new IllegalArgumentException("No SelectionStrategy enum constant for value " + value);
    }
}
