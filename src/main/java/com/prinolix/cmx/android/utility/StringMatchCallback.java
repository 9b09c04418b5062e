/*
 * Callback that receives the index at which a string match was found.
 */
package com.prinolix.cmx.android.utility;

public interface StringMatchCallback {
	public void stringFound(int index);
}
