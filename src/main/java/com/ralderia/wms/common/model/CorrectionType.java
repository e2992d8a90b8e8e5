/*
 * Lists the kinds of correction as minus and plus pairs for expiration date, reception, gathering,
 * inventory and quality, each with an integer code from 1 to 10 and a display key.
 */
package com.ralderia.wms.common.model;

public enum  CorrectionType {
    EXPIRATIONDATEMINUS(1, "correctiontype.expirationdateminus"),
    EXPIRATIONDATEPLUS(2, "correctiontype.expirationdateplus"),
    RECEPTIONMINUS(3, "correctiontype.receptionminus"),
    RECEPTIONPLUS(4, "correctiontype.receptionplus"),
    GATHERINGMINUS(5, "correctiontype.gatheringminus"),
    GATHERINGPLUS(6, "correctiontype.gatheringplus"),
    INVENTORYMINUS(7, "correctiontype.inventoryminus"),
    INVENTORYPLUS(8, "correctiontype.inventoryplus"),
    QUALITYMINUS(9, "correctiontype.qualityminus"),
    QUALITYPLUS(10, "correctiontype.qualityplus");



    private final int value;
    private final String display;

    CorrectionType (int value, String display) {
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
     * Scans values() for a matching code and throws IllegalArgumentException for anything outside
     * 1 to 10, so a bad stored code fails at once instead of yielding null.
     */
    public static CorrectionType asEnum(int value) {
        for (CorrectionType type : CorrectionType.values()) {
            if (value == type.asInt()) {
                return type;
            }
        }
        throw new IllegalArgumentException("No CorrectionType enum constant for value " + value);
    }
}
