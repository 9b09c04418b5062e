/*
 * Sends the metadata of several blocks of one upload in a single request. loadFromNetwork
 * serializes the list with Utility.writeJson and adds the default headers from JsonSpiceService.
 * It then PUTs the JSON to the upload-blocks-metadata URL, with uploadId filling the URL template
 * variable, and returns the parsed BlockMetadataResponse body. The rest template is created on
 * first use and kept for later calls.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.BlockMetadata;
import com.prinolix.cmx.android.network.models.BlockMetadataResponse;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.Utility;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * UploadBlockMetadataRequest.
 * 
 * 
 */
public class UploadBlockMetadataRequest extends LynxSpringBaseRequest<BlockMetadataResponse> {

	final String uploadId;
	/**
	 * The list is stored by reference, so what is sent is its content when loadFromNetwork runs.
	 */
	final List<BlockMetadata> blocksMetadata;

	private RestTemplate template = null;

	/**
	 * Constructor.
	 * 
	 * @param uploadId
	 *            uploadId
	 * @param blocksMetadata
	 *            blocksMetadata
	 */
	public UploadBlockMetadataRequest(final String uploadId, final List<BlockMetadata> blocksMetadata) {
		super(BlockMetadataResponse.class);
		this.uploadId = uploadId;
		this.blocksMetadata = blocksMetadata;
	}

	@Override
	public BlockMetadataResponse loadFromNetwork() throws Exception {
		HttpHeaders requestHeaders = new HttpHeaders();
		JsonSpiceService.setDefaultHeaders(requestHeaders);
		String data = Utility.writeJson(blocksMetadata);
		HttpEntity<String> requestEntity = new HttpEntity<String>(data, requestHeaders);

		ResponseEntity<BlockMetadataResponse> retResponse = getRestTemplate().exchange(RequestConstants.getUploadBlocksMetadata(),
				HttpMethod.PUT, requestEntity, BlockMetadataResponse.class, uploadId);

		return retResponse.getBody();
	}

	@Override
	public RestTemplate getRestTemplate() {
		if (template == null) {
			template = Utility.getRestTemplate();
		}
		return template;
	}
}
