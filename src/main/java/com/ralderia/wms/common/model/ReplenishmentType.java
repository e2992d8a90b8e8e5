/*
 * Kinds of replenishment, each paired with an integer code and a display string; here the codes 1
 * to 3 follow declaration order.
 */
package com.ralderia.wms.common.model;

public enum ReplenishmentType {
    AUTOMATIC(1, "replenishmenttype.automatic"),    // Автоматическое
    URGENT(2, "replenishmenttype.urgent"),          // Срочное
    REGULATORY(3, "replenishmenttype.regulatory");  // Регламентированное

    private final int value;
    private final String display;

    ReplenishmentType(int value, String display) {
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
     * Returns the constant whose code equals the argument, so 3 gives REGULATORY; any other value
     * throws IllegalArgumentException.
     */
    public static ReplenishmentType asEnum(int value) {
        for(ReplenishmentType type: ReplenishmentType.values()) {
            if(value == type.asInt()) {
                return type;
            }
        }

        throw new IllegalArgumentException("No ReplenishmentType enum constant for value "+String.valueOf(value));
    }
}
