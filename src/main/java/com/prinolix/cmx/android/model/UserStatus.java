/*
 * Three user states: UNKNOWN, ACTIVE and INACTIVE.
 */
package com.prinolix.cmx.android.model;

public enum UserStatus {
	UNKNOWN,
	ACTIVE,
	INACTIVE
}
