/*
 * Defines four move statuses, each pairing a numeric code from 1 to 4 with a dotted display key;
 * asEnum maps a code back to its constant.
 */
package com.ralderia.wms.common.model;

/**
 * Статус перемещения
 */
public enum MovingStatus {
    NEW(1, "movingstatus.new"),
    WORK(2, "movingstatus.work"),
    FINISH(3, "movingstatus.finish"),
    CANCEL(4, "movingstatus.cancel");

    private final int value;
    private final String display;

    MovingStatus(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return value;
    }

    public String getDisplay() {
        return display;
    }


    public static MovingStatus asEnum(int value) {
        for (MovingStatus type : MovingStatus.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        // Reached for any code outside 1 to 4, for example 0 or 5, because the loop found no
        // constant with that value.
        throw new IllegalArgumentException("No MovingStatus enum constant for value " + value);
    }
}
