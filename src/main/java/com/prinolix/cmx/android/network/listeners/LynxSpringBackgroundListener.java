/*
 * Base class for listeners whose RoboSpice callbacks are forwarded to a lazily created
 * AbstractBackgroundRequestListener subclass. That inner listener calls back into this class's
 * onSuccess, or into checkFailure, which sends token-refresh failures to onTokenFailure and all
 * other failures to onFailure. Subclasses implement the three LynxSpringListener methods.
 */
package com.prinolix.cmx.android.network.listeners;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class LynxSpringBackgroundListener<T> implements RequestListener<T>, LynxSpringListener<T> {
	

	/** 
	 * Routes token refresh failures to onTokenFailure and all other failures to onFailure.
	 * @see LynxSpringListener#onFailure(SpiceException)
	 */
	private void checkFailure(SpiceException spiceException) {
		// A null exception goes to onFailure unchanged, so onFailure implementations may receive
		// null.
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

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		// Both callbacks go through the inner listener instead of being handled here directly.
		getListener().onRequestFailure(spiceException);
	}

	@Override
	public void onRequestSuccess(T response) {
		getListener().onRequestSuccess(response);
	}

	private BackgroundListener<T> listener;

	/**
	 * Created on the first callback and reused for every later one.
	 */
	private BackgroundListener<T> getListener() {
		if (listener == null) {
			listener = new BackgroundListener<>();
		}
		return listener;
	}

	/**
	 * The inner class is not static, so it can reach the outer checkFailure and onSuccess; Z
	 * extends T lets the field be typed BackgroundListener<T>.
	 */
	private class BackgroundListener<Z extends T> extends AbstractBackgroundRequestListener<Z> {

		@Override
		public void onFailure(SpiceException spiceException) {
			checkFailure(spiceException);
		}

		@Override
		public void onSuccess(Z response) {
			LynxSpringBackgroundListener.this.onSuccess(response);
		}
	}
}
