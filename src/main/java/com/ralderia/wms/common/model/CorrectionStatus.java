/*
 * Lists the states a correction can take, each with a fixed integer code from 1 to 5 and a display
 * key.
 */
package com.ralderia.wms.common.model;

public enum  CorrectionStatus {

    NEW(1, "\u0441orrectionstatus.new"),
    WORK(2, "\u0441orrectionstatus.work"),
    FINISH(3, "\u0441orrectionstatus.finish"),
    CANCEL(4, "\u0441orrectionstatus.cancel"),
    REJECT(5, "\u0441orrectionstatus.reject");

    private final int value;
    private final String display;

    CorrectionStatus (int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int asInt() {
        return this.value;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Maps a stored code back to its constant by scanning values(). Any code outside 1 to 5, such
     * as 0, throws IllegalArgumentException instead of returning null.
     */
    public static CorrectionStatus asEnum(int value) {
        for (CorrectionStatus type : CorrectionStatus.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No CorrectionStatus enum constant for value " + value);
    }
}
