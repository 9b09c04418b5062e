/*
 * Uploads one block of a file as a multipart PUT. The constructor builds the whole request body
 * once and stores it as bytes: a JSON part holding the serialized block metadata, then a binary
 * part holding the block data. loadFromNetwork sends those bytes with auth and device headers to
 * the upload-block URL, filling in the uploadId and block number. It returns the asset id paired
 * with the raw response body. A log-friendly copy of the body, with the block bytes left out, is
 * kept separately for trace output.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.BlockMetadata;
import com.prinolix.cmx.android.network.models.StringPair;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Request object to upload a block of data to Lynx
 */
public class UploadBlockRequest extends LynxSpringBaseRequest<StringPair> {

	private static final String BOUNDARYPREFIX = "Boundary_";

	private static final String BOUNDARYHYPHENS = "--";

	private static final String NEWLINE = "\r\n";

	private final String uploadId;

	private final int blockNumber;

	private final String boundary;

	private final ByteArrayOutputStream bos;

	private final byte[] myData;

	private final String assetId;

	private String logData = "";

	public UploadBlockRequest(String assetId, String uploadId, byte[] data, BlockMetadata metadata) {
		super(StringPair.class);
		this.uploadId = uploadId;
		this.blockNumber = metadata.getBlockNumber();
		// The boundary comes from the upload id. For uploadId "u1" it is "Boundary_u1", so each
		// part opens with "--Boundary_u1" and the body ends with "--Boundary_u1--". The
		// Content-Type header in loadFromNetwork must repeat this exact value.
		this.boundary = BOUNDARYPREFIX + uploadId;
		this.assetId = assetId;
		String prefix = BOUNDARYHYPHENS + boundary + NEWLINE;
		prefix += "Content-Type: application/json" + NEWLINE;
		// Two CRLFs end the part headers. The metadata JSON follows as the body of the part named
		// "blockmetadata".
		prefix += "Content-Disposition: form-data; name=\"blockmetadata\"" + NEWLINE + NEWLINE;
		prefix += getJSONString(metadata) + NEWLINE;
		prefix += BOUNDARYHYPHENS + boundary + NEWLINE;
		prefix += "Content-Type: application/octet-stream" + NEWLINE;
		prefix += "Content-Disposition: form-data" + NEWLINE + NEWLINE;

		// getBytes() encodes with the platform default charset. The postfix starts with a CRLF so
		// the binary part ends before the closing delimiter.
		byte[] prefixBuf = prefix.getBytes();
		byte[] postfix = (NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE).getBytes();

		bos = new ByteArrayOutputStream();
		try {
			bos.write(prefixBuf, 0, prefixBuf.length);
			bos.write(data, 0, data.length);
			bos.write(postfix, 0, postfix.length);
			bos.close();
		} catch (IOException e) {
			// very unlikely to happen
			LLog.w("UPLOAD", "Failed to write data to output stream.", e);
		}
		// The length is the prefix bytes plus data.length plus the postfix bytes. That total
		// becomes the Content-Length header.
		myData = bos.toByteArray();
		// The trace log gets the text headers and a placeholder instead of the raw block bytes.
		logData = prefix;
		logData += "\n<BLOCK DATA>\n";
		logData += NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE;
		setRetryPolicy(new AuthRequestRetryPolicy());
	}

	@Override
	public StringPair loadFromNetwork() throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.set("Content-Type", "multipart/form-data; boundary=" + boundary);
		map.set("Accept", "application/json");
		map.set("Authorization", LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
		map.set("Connection", "keep-alive");
		// The header length must match myData exactly, since it is set by hand here and not worked
		// out by the template.
		map.set("Content-Length", "" + myData.length);
		map.set("Device", LynxPreferences.getPreferences().getDeviceId());
		HttpEntity<byte[]> entity = new HttpEntity<byte[]>(myData, map);

		// Checking the level first skips building the header and body strings when that level is
		// off.
		if (LLog.getLogger("NETWORK").logEnabled(LogLevel.DEBUG))
			LLog.d("NETWORK", "[REQUEST] " + "PUT:" + RequestConstants.getUploadBlock() + ", " + Utility.headerToString(entity.getHeaders()));
		if (LLog.getLogger("NETWORK").logEnabled(LogLevel.TRACE))
			LLog.t("NETWORK", "[REQUEST] " + "PUT:" + RequestConstants.getUploadBlock() + ", " + logData);
		RestTemplate restTemplate = Utility.getRestTemplate(false);
		// The URL template is filled in order, uploadId first and then blockNumber.
		ResponseEntity<String> response = restTemplate.exchange(RequestConstants.getUploadBlock(), HttpMethod.PUT, entity, String.class, uploadId,
				blockNumber);

		if (LLog.getLogger("NETWORK").logEnabled(LogLevel.DEBUG))
			LLog.d("NETWORK",
					"[RESPONSE] " + "PUT:" + RequestConstants.getUploadBlock() + "," + response.getHeaders().entrySet() + ", status="
							+ response.getStatusCode());
		return new StringPair(assetId, response.getBody());
	}

	/**
	 * Serializes the metadata with Jackson 1. Any generation, mapping or IO error is logged, and
	 * then null is returned.
	 */
	private String getJSONString(BlockMetadata metadata) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writer().writeValueAsString(metadata);
		} catch (JsonGenerationException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		} catch (JsonMappingException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		} catch (IOException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		}
		return null;
	}
}
