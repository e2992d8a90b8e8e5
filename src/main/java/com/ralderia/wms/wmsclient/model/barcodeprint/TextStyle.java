/*
 * Text style values, each paired with a lowercase string form for conversion both ways.
 */
package com.ralderia.wms.wmsclient.model.barcodeprint;

public enum TextStyle {
    NORMAL("normal"),
    BOLD("bold"),
    ITALIC("italic");

    private final String value;

    TextStyle(String style) {
        value = style;
    }
    public String asString() {
        return value;
    }
    /**
     * The match is exact and case-sensitive: "bold" gives BOLD, "Bold" throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static TextStyle asEnum(String value) {
        for (TextStyle ts : TextStyle.values()) {
            if (value.equals(ts.asString())) {
                return ts;
            }
        }
        throw new IllegalArgumentException("No TextStyle enum constant for value " + value);
    }

}
