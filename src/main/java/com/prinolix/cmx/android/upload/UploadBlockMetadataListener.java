/*
 * Hands the outcome of UploadBlockMetadataRequest back to its FileUploadTask. On success it passes
 * the server's BlockMetadataResponse to onBlocksMetadataUploadSuccess; on failure it passes the
 * SpiceException to onBlockMetdataUploadFailure.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.BlockMetadataResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * UploadBlockMetadataListener.
 * 
 * 
 */
public class UploadBlockMetadataListener extends AbstractBackgroundRequestListener<BlockMetadataResponse> {

	private final FileUploadTask uploadTask;

	/**
	 * Constructor.
	 * 
	 * @param uploadTask
	 *            uploadTask
	 */
	protected UploadBlockMetadataListener(final FileUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void onSuccess(final BlockMetadataResponse result) {
		uploadTask.onBlocksMetadataUploadSuccess(result);
	}

	@Override
	public void onFailure(final SpiceException spiceException) {
		uploadTask.onBlockMetdataUploadFailure(spiceException);
	}
}
