/*
 * Gives each device type a fixed integer code from 0 to 3. fromValue maps a code back, for example
 * 2 to PC, and throws IllegalArgumentException for any other code. toString returns the constant's
 * name.
 */
package com.prinolix.cmx.android.model;

public enum DeviceType {
	
	UNKNOWN(0),
	BROWSER(1),
	PC(2),
	MOBILE(3);
	
	private int value;
	
	private DeviceType(final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static DeviceType fromValue(final int value) {
		switch(value) {
		case 0:
			return UNKNOWN;
		case 1:
			return BROWSER;
		case 2:
			return PC;
		case 3:
			return MOBILE;
		default:
			throw new IllegalArgumentException("Invalid value for DeviceType: "+value);
		}
	}
	
	@Override
	public String toString() {
		switch(value) {
		case 1:
			return "BROWSER";
		case 2:
			return "PC";
		case 3:
			return "MOBILE";
		case 0:
		default:
			return "UNKNOWN";
		}
	}

}
