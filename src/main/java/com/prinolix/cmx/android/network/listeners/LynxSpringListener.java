package com.prinolix.cmx.android.network.listeners;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Both base listeners route each failure to exactly one of onTokenFailure or onFailure, based on
 * whether the cause is an AccessTokenRefreshException.
 */
public interface LynxSpringListener<T> {

	/** 
	 * Called when the request failed because the access token could not be refreshed.
	 * @param atre - AccessTokenRefreshException
	 */	
	public abstract void onTokenFailure(AccessTokenRefreshException atre);

	/**
	 * Implement Success behaviour here.
	 * @param result
	 */
	public abstract void onSuccess(T result);
	
	/** 
	 * Implement failure behaviour here.
	 * @param spiceException
	 */
	public abstract void onFailure(SpiceException spiceException);
}
