/*
 * Does the same routing as LynxSpringBackgroundListener but directly inside the RoboSpice
 * callbacks. Success goes to onSuccess, token-refresh failures to onTokenFailure, and every other
 * failure, including a null exception, goes to onFailure.
 */
package com.prinolix.cmx.android.network.listeners;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class LynxSpringBaseListener<T> implements RequestListener<T>, LynxSpringListener<T> {
	
	@Override
	public void onRequestFailure(SpiceException spiceException) {
		checkFailure(spiceException);
	}

	@Override
	public void onRequestSuccess(T response) {
		onSuccess(response);
	}

	/** 
	 * Routes token refresh failures to onTokenFailure and all other failures to onFailure.
	 * @see LynxSpringListener#onFailure(SpiceException)
	 */
	private void checkFailure(SpiceException spiceException) {
		// The null check comes before getCause, so a null exception reaches onFailure as null.
		if (spiceException == null) {
			onFailure(spiceException);
			return;
		}
		if (spiceException.getCause() instanceof AccessTokenRefreshException) {
			AccessTokenRefreshException atre = (AccessTokenRefreshException) spiceException.getCause();
			onTokenFailure(atre);
		} else {
			onFailure(spiceException);
		}
	}
}
