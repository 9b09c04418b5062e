/*
 * Turns the device and workspace list response into activity messages sent through
 * TransferManager. A success posts SEND_GET_USER_DEVICES_SUCCESS, a failure posts
 * SEND_GET_USER_DEVICES_FAILED with an error code in arg1, and an unauthorized token refresh posts
 * SEND_REFRESH_TOKEN_FAILED. The choice between onFailure and onTokenFailure is made by
 * LynxSpringBackgroundListener.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Message;

import com.prinolix.cmx.android.exception.AccessTokenRefreshException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.GetUserDevicesWorkspacesResponse;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.utility.Constants;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetUserDevicesWorkspacesRequestListener extends LynxSpringBackgroundListener<GetUserDevicesWorkspacesResponse> {

	public interface UserDevicesChangeListener {
		void onUserDevicesChange();
	}

	private final TransferManager transferManager;

	public GetUserDevicesWorkspacesRequestListener(TransferManager mTransMgr) {
		transferManager = mTransMgr;
	}

	@Override
	public void onSuccess(GetUserDevicesWorkspacesResponse response) {
		LLog.d("NETWORK", "GetUserDevicesWorkspacesRequest - User device list received: " + response);
		Message msg = Message.obtain();
		msg.what = Constants.SEND_GET_USER_DEVICES_SUCCESS;
		// add deleted devices
		if (response.getDeletedDevices() != null && response.getDeletedDevices().length > 0) {
			msg.obj = response.getDeletedDevices();
		}
		transferManager.sendActivityMessage(msg);
	}

	@Override
	public void onFailure(SpiceException spiceException) {
		LLog.w("NETWORK", "GetUserDevicesWorkspacesRequest failed. Error: %s", spiceException.getLocalizedMessage());
		Message msg = Message.obtain();
		msg.what = Constants.SEND_GET_USER_DEVICES_FAILED;
		// arg1 defaults to GET_USER_DEVICES_WORKSPACES and is replaced with an HTTP status code
		// when one is known.
		msg.arg1 = Constants.GET_USER_DEVICES_WORKSPACES;
		if (spiceException.getCause() instanceof AccessTokenRefreshException) {
			AccessTokenRefreshException atre = (AccessTokenRefreshException) spiceException.getCause();
			if (atre.isUnauthorized()) {
				msg.arg1 = HttpStatus.UNAUTHORIZED.value();
			} else {
				if (spiceException.getCause() instanceof HttpClientErrorException) {
					HttpClientErrorException cliEx = (HttpClientErrorException) atre.getCause();
					HttpStatus status = cliEx.getStatusCode();
					msg.arg1 = status.value();
				}
			}
		} else if (spiceException.getCause() instanceof HttpClientErrorException) {
			// Example: a 403 Forbidden cause sets arg1 to 403 in place of the default.
			HttpClientErrorException cliEx = (HttpClientErrorException) spiceException.getCause();
			msg.arg1 = cliEx.getStatusCode().value();
		}
		transferManager.sendActivityMessage(msg);
	}

	@Override
	public void onTokenFailure(AccessTokenRefreshException atre) {
		LLog.d("NETWORK", "GetUserDevicesWorkspacesRequest failed. Error: " + atre.getLocalizedMessage());
		// A token failure that is not unauthorized is only logged and sends no message.
		if (atre.isUnauthorized()) {
			Message msg = Message.obtain();
			msg.what = Constants.SEND_REFRESH_TOKEN_FAILED;
			msg.arg1 = Constants.GET_USER_DEVICES_WORKSPACES;
			transferManager.sendActivityMessage(msg);
		}
	}
}
