/*
 * Fetches one block of a file revision with a GET to the download-block URL template, which is
 * filled with the asset id, revision and block number. The whole response body is returned as
 * bytes without parsing. The cancellation flag is checked only before the request is sent.
 */
package com.prinolix.cmx.android.download;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.requests.CancellableSpiceRequest;
import com.octo.android.robospice.exception.RequestCancelledException;

import java.io.IOException;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResponseExtractor;

/**
 * Retrieves one block of a file revision: a multipart body with the block metadata and the encrypted data, read
 * as raw bytes.
 */
public class DownloadBlockRequest extends CancellableSpiceRequest<byte[]> {

	private final String assetId;
	private final long revision;
	private final int blockNumber;

	public DownloadBlockRequest(final String assetId, final long revision, final int blockNumber) {
		super(byte[].class);
		this.assetId = assetId;
		this.revision = revision;
		this.blockNumber = blockNumber;
	}

	@Override
	public byte[] loadDataFromNetwork() throws Exception {
		// Only checked here; a cancel that arrives after the exchange has started does not stop it
		// in this method.
		if (mRequestCancelled) {
			throw new RequestCancelledException("Cancelled");
		}
		// The trailing arguments fill the URI template variables in order: asset id, revision,
		// block number. The null callback leaves the request without a body.
		return getRestTemplate().execute(RequestConstants.getDownloadBlock(), HttpMethod.GET, null, new ResponseExtractor<byte[]>() {
			@Override
			public byte[] extractData(final ClientHttpResponse response) throws IOException {
				// Reads the entire body into memory; FileCopyUtils closes the stream once the copy
				// is done.
				return FileCopyUtils.copyToByteArray(response.getBody());
			}
		}, assetId, revision, blockNumber);
	}
}
