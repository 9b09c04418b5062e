/*
 * Two connection kinds a policy can target, each with a fixed integer code; getValue and fromValue
 * convert between the constant and its code.
 */
package com.prinolix.cmx.android.policy;

public enum PolicyConnectionType{

    /**
     * Policy applied on Metered network 
     */
    METERED	(0),
    
    /**
     * Policy applied on Non Metered network 
     */
    NONMETERED  (1);
    
    private int value;
    
    // Constructor
    private PolicyConnectionType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * Reverse of getValue: 0 gives METERED, 1 gives NONMETERED, and any other number throws
     * IllegalArgumentException.
     */
    public static PolicyConnectionType fromValue(int value) {
        switch (value) {
        case 0:
            return METERED;
        case 1:
            return NONMETERED;
        }
        throw new IllegalArgumentException("Invalid value for PolicyConnectionType: " + value);
    }

}
