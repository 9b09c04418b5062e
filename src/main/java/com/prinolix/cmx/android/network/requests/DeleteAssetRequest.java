/*
 * Issues a DELETE for one asset, passing the asset id and the recursive flag as URL template
 * variables, and returns the id. The single-argument constructor deletes recursively.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.constants.RequestConstants;

/**
 * Asynchronously deletes the given asset on the server.
 */
public class DeleteAssetRequest extends LynxSpringBaseRequest<String> {
	private final String assetId;
	private final boolean recursive;

	public DeleteAssetRequest(String assetId) {
		this(assetId, true);
	}
	
	public DeleteAssetRequest(String assetId, boolean recursive) {
		super(String.class);
		if (assetId == null) throw new IllegalArgumentException("assetId can not be null.");
		this.recursive = recursive;
		this.assetId = assetId;
	}
	
	@Override
	public String loadFromNetwork() throws Exception {
		LLog.i("NETWORK", "DeleteAssetRequest - loadDataFromNetwork assetId=%s", assetId);
		getRestTemplate().delete(RequestConstants.getDeleteAsset(), assetId, recursive);
		// The DELETE returns no body, so the asset id itself is the result.
		return assetId;
	}

}
