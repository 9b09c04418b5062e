/*
 * Receives the result of a delete request. A failure is logged and handed to
 * Utility.handleException with the messenger set through setUIMessenger, and a success only logs
 * the returned string as the asset id.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Messenger;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class DeleteFileListener implements RequestListener<String> {

	private Messenger mUIMessenger;
	
	public void setUIMessenger(Messenger messenger) {
		mUIMessenger = messenger;
	}
	
	@Override
	public void onRequestFailure(SpiceException se) {
		LLog.w("NETWORK", "DeleteFileListener - onRequestFailure msg=%s", se.getLocalizedMessage());
		// Reports under RequestType.DELETE_FODLER, the same type DeleteFolderListener uses, so the
		// UI cannot tell the two failures apart.
		Utility.handleException(se, RequestType.DELETE_FODLER, mUIMessenger);
	}

	@Override
	public void onRequestSuccess(String result) {
		LLog.i("NETWORK", "DeleteFileListener - onRequestSuccess assetId=%s", result);
	}

}
