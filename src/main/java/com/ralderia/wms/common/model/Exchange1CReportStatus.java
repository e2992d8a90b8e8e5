/*
 * Pairs the two import outcomes, OK and ERROR, with the integer codes 0 and 1, and converts
 * between them in both directions.
 */
package com.ralderia.wms.common.model;

public enum Exchange1CReportStatus {

    OK(0),
    ERROR(1);

    private final int value;

    Exchange1CReportStatus(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    /**
     * Scans all constants for a matching code: 1 gives ERROR, while any code other than 0 or 1
     * throws IllegalArgumentException.
     */
    public static Exchange1CReportStatus asEnum(int value) {
        for (Exchange1CReportStatus type: Exchange1CReportStatus.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No Exchange1CReportStatus enum constant for value " + value);
    }

}
