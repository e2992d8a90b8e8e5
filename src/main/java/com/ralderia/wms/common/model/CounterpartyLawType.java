/*
 * Two kinds, JURIDICAL and INDIVIDUAL, each bound to a fixed integer code that asInt returns and
 * asEnum maps back.
 */
package com.ralderia.wms.common.model;

public enum CounterpartyLawType {
    JURIDICAL(1),
    INDIVIDUAL(2);

    private final int value;

    CounterpartyLawType(int value) {
        this.value = value;
    }

    public int asInt() {
        return this.value;
    }

    /**
     * Scans all constants: asEnum(1) gives JURIDICAL, and an unmatched code throws
     * IllegalArgumentException.
     */
    public static CounterpartyLawType asEnum(int value) {
        CounterpartyLawType[] v = CounterpartyLawType.values();
        for (int i = 0; i < v.length; i++) {
            if (value == v[i].asInt()) {
                return v[i];
            }
        }

        throw new IllegalArgumentException(
                "No CounterpartyEntityType enum constant for value " + value);
    }
}
