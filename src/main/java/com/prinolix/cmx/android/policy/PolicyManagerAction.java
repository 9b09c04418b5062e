package com.prinolix.cmx.android.policy;

/**
 * An enum for defining a set of actions when a policy matches a certain asset.
 */
public enum PolicyManagerAction {
	/**
	 * The contents of the asset are allowed to be processed both up and downstream
	 */
	POLICY_MANAGER_ACTION_ALLOW(0),
	/**
	 * The asset matched a rule whose action is set to deny
	 */
	POLICY_MANAGER_ACTION_DENY(1),
	/**
	 * The policy rule fully applies to this file but its current connection is not applicable by the policy rule
	 */
	POLICY_MANAGER_ACTION_DENY_FOR_CONNECTION_TYPE(2);

	/**
	 * The numeric value is what fromValue maps back, so the two must change together.
	 */
	private int value;

	private PolicyManagerAction(int value) {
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
	 * Convert an int to a PolicyManagerAction enum value.
	 * 
	 * @param value
	 *            the int value to convert.
	 * @return the PolicyManagerAction enum value.
	 */
	public static PolicyManagerAction fromValue(final int value) {
		// An unknown number throws instead of falling back to any action, so a bad stored or
		// received value is never read as allow.
		switch (value) {
		case 0:
			return POLICY_MANAGER_ACTION_ALLOW;
		case 1:
			return POLICY_MANAGER_ACTION_DENY;
		case 2:
			return POLICY_MANAGER_ACTION_DENY_FOR_CONNECTION_TYPE;
		default:
			throw new IllegalArgumentException("Invalid value for PolicyManagerAction: " + value);
		}
	}
}
