/*
 * Starts share creation and user searches through the TransferManager and turns create-share
 * results into Messenger messages and listener callbacks. Each create-share request gets a
 * CreateShareListener, which calls back onCreateShareSuccess or onCreateShareFailed. Those send
 * Android messages to the messenger and report a status string to the single registered
 * ShareAPIResponseListener. User searches skip this path and go straight to the caller's own
 * listener.
 */
package com.prinolix.cmx.android.sharing;

import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.Share;
import com.prinolix.cmx.android.network.models.ShareResponse;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * It manages the folder and file sharing actions.
 */
public class ShareManager {
	/**
	 * Fragment placed between the server address and the share id to form a share's web link.
	 */
	private static final String WEB_SHARES_URL = "#/browse/shared/";

	private final TransferManager transferMgr;
	private final Messenger messenger;
	
	private ShareAPIResponseListener shareAPIResponseListener = null;
	
	/**
	 * Both collaborators are required; null for either throws IllegalArgumentException.
	 */
	public ShareManager(TransferManager transferMgr, Messenger messenger) {
		if (messenger == null)
			throw new IllegalArgumentException("messenger can not be null");
		if (transferMgr == null)
			throw new IllegalArgumentException("transferMgr can not be null");
		
		this.transferMgr = transferMgr;
		this.messenger = messenger;
	}
	
	/**
	 * Shares the assets described by the given share.
	 *
	 * @param share the share to create
	 */
	public void shareAssets(Share share) {
		LLog.i("SHARING", "shareFiles share=%s", share.getName());
		callCreateShare(share);
	}
	
	/**
	 * Get CMX User's list related with search string
	 */
	public void searchUsers(String searchText, int limit, int skip, RequestListener<ObjectPair> requestListener) {
		callSearchUsers(searchText, limit, skip, requestListener);
	}
	
	/**
	 * Builds the link as server address + #/browse/shared/ + share id and passes it as the
	 * listener's second argument. PENDING and REQUIRES_ACTION only notify the listener. Any other
	 * status first sends SEND_CREATE_SHARE_SUCCEED to the messenger, then notifies.
	 */
	protected void onCreateShareSuccess(ShareResponse resultInfo) {
		String status = resultInfo.getStatus();
		String url = RequestConstants.getServerAddress() + WEB_SHARES_URL + resultInfo.getShareId();
		LLog.i("SHARING", "onCreateShareSuccess() status=%s, url=%s", status, url);
		
		if ("PENDING".equals(status)) {
			invokeOnShareAPIResponse(status, url);
		} else if ("REQUIRES_ACTION".equals(status)) {
			invokeOnShareAPIResponse(status, url);
		} else {
			// Any other status is treated as a created share
			Message msg = Message.obtain();
			msg.what = Constants.SEND_CREATE_SHARE_SUCCEED;
			Utility.sendMessage(messenger, msg);
			
			invokeOnShareAPIResponse(status, url);
		}

	}

	/**
	 * Sorts failures by the cause's HTTP status. 409 and 400 report FAILED with the status name,
	 * such as CONFLICT. 403 reads the JSON body: PENDING_DELETE_DEVICE reports FAILED with that
	 * message code, and any other code reports FAILED with FORBIDDEN. Among server errors only 503
	 * is handled, reporting SERVER_ERROR with null. Everything else, such as 404, 500 or a
	 * non-HTTP cause, goes to Utility.handleException.
	 */
	protected void onCreateShareFailed(SpiceException spiceException, Share shareRequest) {
		LLog.i("SHARING", "onCreateShareFailed()", spiceException);
		
		boolean handleRestError = false;
		String errorCode = null;
		
		if (spiceException.getCause() instanceof HttpClientErrorException) {
			HttpClientErrorException ex = (HttpClientErrorException) spiceException.getCause();

			if (ex.getStatusCode().value() == HttpStatus.CONFLICT.value()) {
				handleRestError = true;
				errorCode = ex.getStatusCode().name();
			} else if (ex.getStatusCode().value() == HttpStatus.BAD_REQUEST.value()) {
				handleRestError = true;
				errorCode = ex.getStatusCode().name();
			} else if (ex.getStatusCode().value() == HttpStatus.FORBIDDEN.value()) {
				handleRestError = true;
				SimpleErrorResponse simpleResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);
				String errorReason = "";
				if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(simpleResponse.getMessageCode())) {
					errorReason = simpleResponse.getMessageCode();
				} else if (SimpleErrorResponse.MessageCode.PENDING_DELETE_TARGET_DEVICE.getValue().equals(simpleResponse.getMessageCode())) {
					Message msg = Message.obtain();
					msg.what = Constants.SEND_PENDING_DELETE_TARGET_DEVICE;
					Utility.sendMessage(messenger, msg);
					// Returning here skips the listener, so this case is reported only through the
					// messenger.
					return;
				} else {
					errorReason = ex.getStatusCode().name();
				}
				errorCode = errorReason;
			}
		}

		if (spiceException.getCause() instanceof HttpServerErrorException) {
			HttpServerErrorException ex = (HttpServerErrorException) spiceException.getCause();

			if (ex.getStatusCode().value() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
				handleRestError = true;
			}
		}

		if (!handleRestError) {
			Utility.handleException(spiceException, RequestType.CREATE_SHARE, messenger);
		} else {
			// A server cause can only reach this branch through 503, since handleRestError stays
			// false for other server statuses.
			if (spiceException.getCause() instanceof HttpServerErrorException) {
				invokeOnShareAPIResponse("SERVER_ERROR", null);
			} else {
				invokeOnShareAPIResponse("FAILED", errorCode);
			}
		}
	}

	private void callCreateShare(Share share) {
		CreateShareRequest req = new CreateShareRequest(share);
		CreateShareListener listener = new CreateShareListener(this, share);
		transferMgr.execute(req, listener);
	}

	private void callSearchUsers(String searchText, int limit, int skip, RequestListener<ObjectPair> listener) {
		SearchUsersRequest request = new SearchUsersRequest(searchText, limit, skip);
		transferMgr.execute(request, listener);
	}
	
	/**
	 * With no listener registered this does nothing. A listener exception is logged and swallowed,
	 * so it does not propagate into the network callback that triggered it.
	 */
	private void invokeOnShareAPIResponse(String status, String errorReason) {
		try {
			if (shareAPIResponseListener != null) {
				shareAPIResponseListener.onShareAPIResponse(status, errorReason);
			}
		} catch (Exception ex) {
			LLog.w("SHARING", "Failed to invoke onShareAPIRespose listener", ex);
		}
	}
	
	/**
	 * Holds one listener; a new registration replaces the previous one, and null turns
	 * notifications off.
	 */
	public void registerShareAPIResponseListener(ShareAPIResponseListener listener) {
		shareAPIResponseListener = listener;
	}
	
	/**
	 * Receives a status string (PENDING, REQUIRES_ACTION, another server status, FAILED or
	 * SERVER_ERROR) and either the share link or an error reason.
	 */
	public interface ShareAPIResponseListener {
		void onShareAPIResponse(String status, String errorReason);
	}

}
