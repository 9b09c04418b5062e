/*
 * Passes the result of a commit request on to its FileUploadTask. On success only getString2 is
 * forwarded, which UploadCommitRequest fills with the response body, so the asset id is dropped.
 * Failure hands the SpiceException to onCommitFailure.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.StringPair;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class UploadCommitListener extends AbstractBackgroundRequestListener<StringPair> {
	private final FileUploadTask uploadTask;

	protected UploadCommitListener(FileUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void onSuccess(StringPair result) {
		uploadTask.onCommitSuccess(result.getString2());
	}

	@Override
	public void onFailure(SpiceException e) {
		uploadTask.onCommitFailure(e);
	}
}
