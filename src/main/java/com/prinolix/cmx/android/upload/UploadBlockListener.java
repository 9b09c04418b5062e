/*
 * Hands the outcome of a block upload request back to its FileUploadTask. On success it calls
 * onBlockSuccess and ignores the StringPair result; on failure it passes the SpiceException to
 * onBlockFailure.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.StringPair;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * UploadBlockListener.
 * 
 * 
 */
public class UploadBlockListener extends AbstractBackgroundRequestListener<StringPair> {

	private final FileUploadTask uploadTask;

	/**
	 * Constructor.
	 * 
	 * @param uploadTask
	 *            uploadTask
	 */
	protected UploadBlockListener(final FileUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void onSuccess(final StringPair result) {
		uploadTask.onBlockSuccess();
	}

	@Override
	public void onFailure(final SpiceException spiceException) {
		uploadTask.onBlockFailure(spiceException);
	}
}
