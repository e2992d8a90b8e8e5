/*
 * Horizontal text alignment values, each paired with a lowercase string form for conversion both
 * ways.
 */
package com.ralderia.wms.wmsclient.model.barcodeprint;

public enum TextAlign {
    START("start"),
    CENTER("center"),
    FINISH("finish");

    private final String value;

    TextAlign(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    /**
     * The match is exact and case-sensitive: "center" gives CENTER, "Center" throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static TextAlign asEnum(String value) {
        for (TextAlign ta : TextAlign.values()) {
            if (value.equals(ta.asString())) {
                return ta;
            }
        }
        throw new IllegalArgumentException("No TextAlign enum constant for value " + value);
    }
}
