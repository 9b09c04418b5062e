/*
 * Passes the outcome of one block request to its FileDownloadTask, tagged with the block number
 * fixed at construction so the task can tell which block finished; on failure, the exception is
 * passed first and then the number.
 */
package com.prinolix.cmx.android.download;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Listener of the request for one block of a download.
 */
public class DownloadBlockListener extends AbstractBackgroundRequestListener<byte[]> {

	private final FileDownloadTask downloadTask;
	private final int blockNumber;

	protected DownloadBlockListener(final FileDownloadTask downloadTask, final int blockNumber) {
		this.downloadTask = downloadTask;
		this.blockNumber = blockNumber;
	}

	@Override
	public void onSuccess(final byte[] result) {
		downloadTask.onBlockDownloadSuccess(blockNumber, result);
	}

	@Override
	public void onFailure(final SpiceException spiceException) {
		downloadTask.onBlockDownloadFailed(spiceException, blockNumber);
	}
}
