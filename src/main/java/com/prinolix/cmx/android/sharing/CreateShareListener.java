/*
 * Relays the outcome of a create-share network request to the ShareManager that started it. It
 * keeps the original Share so the failure handler can see what was requested.
 */
package com.prinolix.cmx.android.sharing;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.Share;
import com.prinolix.cmx.android.network.models.ShareResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class CreateShareListener extends
		AbstractBackgroundRequestListener<ShareResponse> {

	private ShareManager shareMgr;
	private Share shareRequest;

	public CreateShareListener(ShareManager shareMgr, Share shareRequest) {
		this.shareMgr = shareMgr;
		this.shareRequest = shareRequest;
	}

	/**
	 * The cause wrapped in the SpiceException carries the HTTP status that the manager inspects.
	 */
	@Override
	public void onFailure(SpiceException spiceException) {
		shareMgr.onCreateShareFailed(spiceException, shareRequest);
	}

	@Override
	public void onSuccess(ShareResponse resultInfo) {
		shareMgr.onCreateShareSuccess(resultInfo);
	}
}
