/*
 * Lists four workflow kinds with fixed integer codes from 1 to 4; asEnum maps a code back by
 * linear search, so 3 gives MOVING, and a code such as 0 throws IllegalArgumentException.
 */
package com.ralderia.wms.common.model;

public enum WorkflowType {
    INCOME(1),
    EXPENSE(2),
    MOVING(3),
    WORK(4);

    private final int value;

    WorkflowType(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    public static WorkflowType asEnum(int value) {
        for (WorkflowType val : values()) {
            if (value == val.asInt()) return val;
        }
        throw new IllegalArgumentException("No WorkflowType enum constant for value " + value);
    }

}
