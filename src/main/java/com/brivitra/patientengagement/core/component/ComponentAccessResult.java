/*
 * Lists the results of the component access checks, each paired with a fixed int code so a result
 * can go out as an int through getValue and come back through fromInt.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Enum describing an access result from a component.
 */
public enum ComponentAccessResult {
    UNKNOWN_ERROR(0),
    ACCESS_ALLOWED(1),
    NOT_AUTHENTICATED(2),
    MISSING_SERVER_UPDATE(3),
    MISSING_SECURITY(4);

    private final int value;

    ComponentAccessResult(int id){
        value = id;
    }

    public int getValue(){
        return value;
    }

    /**
     * Searches values() in order; an int with no matching code, such as 7 or -1, yields
     * UNKNOWN_ERROR rather than null.
     */
    public static ComponentAccessResult fromInt(int value) {
        for(ComponentAccessResult x : ComponentAccessResult.values()) {
            if(x.getValue() == value){
                return x;
            }
        }
        return UNKNOWN_ERROR;
    }

}
