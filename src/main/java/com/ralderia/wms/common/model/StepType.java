/*
 * Maps each step kind to a fixed integer code; asEnum turns a code back into its constant.
 */
package com.ralderia.wms.common.model;

public enum StepType {
    WORK(1),
    SIMPLE(2),
    CONFIGURATION(3),
    CONTROL(4);

    private final int value;

    StepType(int val) {
        this.value = val;
    }

    public int asInt() {
        return value;
    }

    public static StepType asEnum(int type) {
        for(StepType t : StepType.values()) {
            if(type == t.asInt()) {
                return t;
            }
        }
        // Any code other than 1 to 4 ends here, for example 0 or 5.
        throw new IllegalArgumentException("No StepType enum constant for value " + type);
    }
}
