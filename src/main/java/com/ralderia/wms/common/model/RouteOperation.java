/*
 * Enumerates the two route operation kinds, each with a fixed integer code and a display string,
 * and maps codes back to constants.
 */
package com.ralderia.wms.common.model;

public enum RouteOperation {

    BYORDERS(1, "routeoperation.byorders"),
    BYROUTES(2, "routeoperation.byroutes");

    private final int value;
    private final String display;

    RouteOperation(int value, String display){
        this.value = value;
        this.display = display;
    }

    public int asInt(){
        return value;
    }
    public String getDisplay() {
        return display;
    }

    /**
     * Linear scan over the constants; an unknown code such as 3 throws IllegalArgumentException
     * instead of returning null.
     */
    public static RouteOperation asEnum(int value){
        for(RouteOperation type: values()){
            if(value == type.asInt()){
                return type;
            }
        }
        throw new IllegalArgumentException("No RouteOperation enum constant for value " + value);
    }

}
