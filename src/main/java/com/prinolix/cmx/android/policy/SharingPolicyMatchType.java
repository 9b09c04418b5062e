package com.prinolix.cmx.android.policy;

/**
 * An enum for defining a match type when compiling policies. ALL - The match should match all files FILE_EXT - The
 * match action should match the listed file extension CONTAINS_PII - The match should filter out assets that have PII
 * UNANALYZED - The match should filter out unanalyzed files
 */
public enum SharingPolicyMatchType {

	/*** The match should match all files */
	ALL(0),
	/*** The match action should match the listed file extension */
	FILE_EXT(1),
	/*** The match should filter out assets that have PII */
	CONTAINS_PII(2),
	/*** The match should filter out unanalyzed files */
	UNANALYZED(3);

	final private int value;

	@Override
	public String toString() {
		// Keyed on the numeric value rather than the constant. A value outside 0 to 3 would yield
		// UNKNOWN. Each name must match its constant.
		switch (value) {
		case 0:
			return "ALL";
		case 1:
			return "FILE_EXT";
		case 2:
			return "CONTAINS_PII";
		case 3:
			return "UNANALYZED";
		}
		return "UNKNOWN";
	}

	private SharingPolicyMatchType(final int value) {
		this.value = value;
	}

	/**
	 * Get an int representation of this enum value.
	 * 
	 * @return an int containing the value of the enum.
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * Convert an int to a SharingPolicyMatchType enum value.
	 * 
	 * @param value
	 *            the int value to convert.
	 * @return the SharingPolicyMatchType enum value.
	 */
	public static SharingPolicyMatchType fromValue(final int value) {
		// The inverse of getValue. Values outside 0 to 3 throw instead of mapping to ALL.
		switch (value) {
		case 0:
			return ALL;
		case 1:
			return FILE_EXT;
		case 2:
			return CONTAINS_PII;
		case 3:
			return UNANALYZED;
		default:
			throw new IllegalArgumentException("Invalid value for SharingPolicyMatchType: " + value);
		}
	}
}
