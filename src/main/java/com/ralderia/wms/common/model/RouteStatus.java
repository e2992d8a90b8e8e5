/*
 * Enumerates route statuses, each paired with an integer code and a display string, with a lookup
 * from code back to constant.
 */
package com.ralderia.wms.common.model;

public enum RouteStatus {

    NEW(1, "routestatus.new"),
    FINISH(2, "routestatus.finish"),
    CLOSE(3, "routestatus.close"),
    CANCEL(4, "routestatus.cancel");

    private final int value;
    private final String display;

    RouteStatus(int value, String display){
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
     * Scans all four constants; a code outside 1 to 4, such as 0, throws IllegalArgumentException
     * rather than returning null.
     */
    public static RouteStatus asEnum(int value){
        for(RouteStatus type: values()){
            if(value == type.asInt()){
                return type;
            }
        }
        throw new IllegalArgumentException("No RouteStatus enum constant for value " + value);
    }

}
