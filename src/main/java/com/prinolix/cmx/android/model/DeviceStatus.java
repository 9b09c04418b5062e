/*
 * Gives each device status a fixed integer code from 0 to 2. fromValue maps a code back and throws
 * IllegalArgumentException for any other code, such as 3.
 */
package com.prinolix.cmx.android.model;

public enum DeviceStatus {
	
	UNKNOWN(0),
	ACTIVE(1),
	INACTIVE(2);
	
	private int value;
	
	private DeviceStatus(final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static DeviceStatus fromValue(final int value) {
		switch(value) {
		case 0:
			return UNKNOWN;
		case 1:
			return ACTIVE;
		case 2:
			return INACTIVE;
		default:
			throw new IllegalArgumentException("Invalid value for DeviceStatus: "+value);
		}
	}
	
	@Override
	public String toString() {
		switch(value) {
		case 1:
			return "ACTIVE";
		case 2:
			return "INACTIVE";
		case 0:
		default:
			return "UNKNOWN";
		}
	}

}
