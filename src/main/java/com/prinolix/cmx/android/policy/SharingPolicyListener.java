package com.prinolix.cmx.android.policy;

/**
 * A SharingPolicy Listener interface for call back returning Sharing policy details.
 */
public interface SharingPolicyListener {

	/**
	 * Notify the status of Sharing Policy Fetch attempt.
	 * 
	 * @param isSharingAllowedByPolicy
	 *            returns if sharing allowed by Policy
	 * @param defaultShareDuration
	 *            default duration for expiry of sharing duration (if allowed)
	 */
	public void onPolicySuccess(boolean isSharingAllowedByPolicy, int defaultShareDuration);

	/**
	 * Notify that fetching the policies failed.
	 * 
	 * @param isAuthFailure
	 *            true if the failure was caused by a failed token refresh
	 */
	public void onPolicyFailed(boolean isAuthFailure);
}
