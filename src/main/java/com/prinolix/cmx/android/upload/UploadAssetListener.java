/*
 * Hands the result of an asset upload request back to its FileUploadTask. On success it passes the
 * asset id and the response body, the two strings of the StringPair built by
 * UploadAssetRequest.loadFromNetwork; on failure it passes the SpiceException.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.StringPair;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * UploadAssetListener.
 * 
 * 
 */
public class UploadAssetListener extends AbstractBackgroundRequestListener<StringPair> {

	private final FileUploadTask uploadTask;

	/**
	 * Constructor.
	 * 
	 * @param uploadTask
	 *            uploadTask
	 */
	protected UploadAssetListener(final FileUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void onSuccess(final StringPair result) {
		uploadTask.onUploadAssetSuccess(result.getString1(), result.getString2());
	}

	@Override
	public void onFailure(final SpiceException spiceException) {
		uploadTask.onUploadAssetFailure(spiceException);
	}
}
