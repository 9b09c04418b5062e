/*
 * Passes the outcome of a revision-metadata request to the FileDownloadTask it was built for: the
 * metadata on success, or the exception on failure. It does no handling of its own.
 */
package com.prinolix.cmx.android.download;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.FileRevisionMetadata;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Listener of the file revision metadata request of a download.
 */
public class AssetMetadataListener extends AbstractBackgroundRequestListener<FileRevisionMetadata> {

	private final FileDownloadTask downloadTask;

	protected AssetMetadataListener(final FileDownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}

	@Override
	public void onSuccess(final FileRevisionMetadata result) {
		downloadTask.onAssetMetadataSuccess(result);
	}

	@Override
	public void onFailure(final SpiceException spiceException) {
		downloadTask.onAssetMetadataFailed(spiceException);
	}
}
