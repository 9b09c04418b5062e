/*
 * After a successful current-user request, stores the device id and user id in preferences,
 * persists the device, and posts SEND_GET_CURRENT_USER_SUCCESS to the UI messenger; a failure is
 * only logged.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.User;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class CurrentUserRequestListener implements RequestListener<User> {

	/**
	 * Stays null until setUIMessenger is called, yet a success still passes it to
	 * Utility.sendMessage.
	 */
	private Messenger messenger = null;
	
	@Override
	public void onRequestFailure(SpiceException spiceException) {
		LLog.w("NETWORK", "CurrentUserRequest failed. Error: %s", spiceException.getMessage());
	}

	@Override
	public void onRequestSuccess(final User user) {
		LLog.i("NETWORK", "CurrentUserRequest - User Key received");
		// The device id comes from the app context's device, not from the response; only the user
		// id is read from the User.
		LynxPreferences.getPreferences().putDeviceId(LynxContext.getAppContext().getDevice().getDeviceId());
		LynxContext.getAppContext().getDevice().persist();
		LynxPreferences.getPreferences().putUserId(user.getUserId());
		Message msg = Message.obtain();
		msg.what = Constants.SEND_GET_CURRENT_USER_SUCCESS;
		Utility.sendMessage(messenger, msg);
	}

	public void setUIMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

}
