/*
 * Contract kinds, each with a fixed integer code and a display string, convertible to and from the
 * code.
 */
package com.ralderia.wms.common.model;

public enum CounterpartyContractType {
    CUSTOMER(1, "counterparty.contract.customer"),
    SUPPLIER(2, "counterparty.contract.supplier");

    private final int value;
    private final String display;

    CounterpartyContractType(int value, String display) {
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
     * Linear scan over all constants: asEnum(2) returns SUPPLIER, while a code with no constant,
     * such as 0, throws IllegalArgumentException instead of returning null.
     */
    public static CounterpartyContractType asEnum(int value) {
        CounterpartyContractType[] v = CounterpartyContractType.values();
        for (int i = 0; i < v.length; i++) {
            if (value == v[i].asInt()) {
                return v[i];
            }
        }

        throw new IllegalArgumentException(
                "No CounterpartyContractType enum constant for value " + value);
    }
}
