/*
 * Distinguishes entities of type user from entities of type device.
 */
package com.prinolix.cmx.android.model;

public enum EntityType {
	USER,
	DEVICE
}
