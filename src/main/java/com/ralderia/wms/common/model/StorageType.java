/*
 * Pairs each cell storage type with a one-letter code and a display key; asString gives the code,
 * and asEnum reverses it by scanning values() in declaration order.
 */
package com.ralderia.wms.common.model;

/**
 * Тип хранения ячейки
 */
public enum StorageType {
    /**
     * Стеллажная
     */
    RACK("R", "storagetype.rack"),
    /**
     * Полочная
     */
    SHELF("S", "storagetype.shelf"),
    /**
     * Напольная
     */
    FLOOR("F", "storagetype.floor");

    private final String value;

    private final String display;

    StorageType(String value, String display) {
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
     * Exact, case-sensitive lookup: "F" gives FLOOR, while "f" or any unknown code throws
     * IllegalArgumentException, and null throws NullPointerException from the equals call.
     */
    public static StorageType asEnum(String value) {
        for (StorageType type : StorageType.values()) {
            if (value.equals(type.asString())) {
                return type;
            }
        }
        throw new IllegalArgumentException("No StorageType enum constant for value " + value);
    }
}
