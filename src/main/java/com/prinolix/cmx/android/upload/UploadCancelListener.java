/*
 * Passes the result of a cancel request on to its FileUploadTask. Success calls onCancelSuccess,
 * and failure hands the SpiceException to onCancelFailure.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class UploadCancelListener extends AbstractBackgroundRequestListener<String> {
	private final FileUploadTask uploadTask;

	/**
	 * The constructor is protected, so only same-package code or subclasses can create one.
	 */
	protected UploadCancelListener(FileUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void onSuccess(String result) {
		uploadTask.onCancelSuccess();
	}

	@Override
	public void onFailure(SpiceException e) {
		uploadTask.onCancelFailure(e);
	}
}
