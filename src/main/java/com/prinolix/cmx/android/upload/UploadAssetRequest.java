/*
 * Builds and sends a multipart/form-data upload for either a folder or one block of a file. Each
 * constructor builds the complete body bytes up front. The body always has a "metadata" JSON part.
 * For a non-empty file block it also has a "blockMetadata" JSON part and a raw "blockData" part,
 * and the final boundary closes it. loadFromNetwork posts these bytes with auth and device headers
 * and returns the asset id paired with the response body. HTTP client errors become
 * LynxHttpException, or CreateFolderException for folders. The rest template is cached until
 * onTokenRefreshed replaces it.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.compression.LynxCompression;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.crypto.CryptoUtility;
import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.exception.CreateFolderException;
import com.prinolix.cmx.android.exception.LynxHttpException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.BlockMetadata;
import com.prinolix.cmx.android.network.models.FileMetadata;
import com.prinolix.cmx.android.network.models.StringPair;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.RestTemplateErrorHandler;
import com.prinolix.cmx.android.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * UploadAssetRequest.
 * 
 */
public class UploadAssetRequest extends LynxSpringBaseRequest<StringPair> {

	/**
	 * BOUNDARYUUID.
	 */
	private static final String BOUNDARYUUID = UUID.randomUUID().toString();

	/**
	 * BOUNDARYUUID is static, so it is generated once per class load and every request in the
	 * process uses the same boundary, "Boundary_" followed by that UUID.
	 */
	private static final String BOUNDARYPREFIX = "Boundary_";
	/**
	 * Multipart syntax needs CRLF line endings.
	 */
	private static final String NEWLINE = "\r\n";
	private static final String BOUNDARYHYPHENS = "--";

	/**
	 * These are the fixed key data sent as the content key of every folder, since a folder has no
	 * block data.
	 */
	private static final String DUMMY_CONTENT_KEY_FOR_FOLDERS = "AQAAAAEA";

	/**
	 * logData is a text copy of the body, used only for TRACE logging. In the block form the
	 * binary bytes appear in it as "<BLOCK DATA>".
	 */
	private String logData = "";
	private final String boundary;
	/**
	 * uploadData is built once in the constructor and sent as-is by every loadFromNetwork call;
	 * its length also gives Content-Length.
	 */
	private final byte[] uploadData;
	private final ByteArrayOutputStream bos;
	private final String assetId;
	/**
	 * isFolder picks which exception type the error handler throws.
	 */
	private final boolean isFolder;
	private final String parentId;
	private final UploadEntity uploadEntity;

	private RestTemplate template = null;
	private FileMetadata fileMetadata;

	/**
	 * Constructor.
	 * 
	 * @param uploadEntity
	 *            uploadEntity
	 * @param parentId
	 *            parentId
	 * @param assetId
	 *            assetId
	 */
	public UploadAssetRequest(final UploadEntity uploadEntity, final String parentId, final String assetId) {
		super(StringPair.class);
		LLog.d("UPLOAD", "Parent = %s Asset id = %s", parentId, assetId);
		boundary = BOUNDARYPREFIX + BOUNDARYUUID;
		this.assetId = assetId;
		this.isFolder = true;
		this.parentId = parentId;
		this.uploadEntity = uploadEntity;

		// The size must be set before the signature is computed, because the signature hashes
		// name, size, modifiedWhen and createdWhen. For a folder named "Docs" the hash input
		// starts "Docs0" and then has the two date strings.
		fileMetadata = getAssetMetadata(uploadEntity, parentId);
		fileMetadata.setSize(0);

		UnwrappedKey contentKeyObj = new UnwrappedKey();
		contentKeyObj.setKeyData(DUMMY_CONTENT_KEY_FOR_FOLDERS);
		fileMetadata.setContentKey(contentKeyObj);

		fileMetadata.setMetadataSignature(getAssetMetadataSignature(fileMetadata));
		StringBuilder body = new StringBuilder();
		body.append(BOUNDARYHYPHENS).append(boundary).append(NEWLINE);
		body.append("Content-Type: application/json").append(NEWLINE);
		body.append("Content-Disposition: form-data; name=\"metadata\"").append(NEWLINE).append(NEWLINE);
		// If serialization fails, the helper returns null and StringBuilder appends the text
		// "null" as the part body.
		body.append(getObjectAsJSONString(fileMetadata));
		body.append(NEWLINE);
		// String.getBytes() with no argument encodes with the platform default charset.
		byte[] startBlock = body.toString().getBytes();
		// The leading CRLF ends the last part's content; "--boundary--" then closes the multipart
		// body.
		byte[] endBlock = (NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE).getBytes();

		bos = new ByteArrayOutputStream();
		try {
			bos.write(startBlock, 0, startBlock.length);
			bos.write(endBlock, 0, endBlock.length);
			// Closing a ByteArrayOutputStream has no effect on toByteArray. The catch only logs,
			// so the body keeps whatever was written before a failure.
			bos.close();
		}
		catch (IOException e) {
			LLog.w("UPLOAD", "Failed to write data to output stream.", e);
		}

		logData = body.toString() + NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE;
		uploadData = bos.toByteArray();
		setRetryPolicy(new AuthRequestRetryPolicy());
	}

	/**
	 * Constructor.
	 * 
	 * @param uploadEntity
	 *            uploadEntity
	 * @param parentId
	 *            parentId
	 * @param assetId
	 *            assetId
	 * @param blockNumber
	 *            blockNumber
	 * @param rawSignature
	 *            rawSignature
	 * @param blockSignature
	 *            blockSignature
	 * @param wrappedContentKey
	 *            wrappedContentKey
	 * @param blockKey
	 *            blockKey
	 * @param blockEncryptedData
	 *            blockEncryptedData
	 */
	public UploadAssetRequest(final UploadEntity uploadEntity, final String parentId, final String assetId, final int blockNumber,
			final String rawSignature, final String blockSignature, final String wrappedContentKey, final String blockKey,
			final byte[] blockEncryptedData) {
		super(StringPair.class);

		this.isFolder = false;
		this.parentId = parentId;
		this.uploadEntity = uploadEntity;
		boundary = BOUNDARYPREFIX + BOUNDARYUUID;
		this.assetId = assetId;

		fileMetadata = getAssetMetadata(uploadEntity, parentId);
		// The file's total size is used here. The same value also becomes the block's rawDataSize
		// below.
		fileMetadata.setSize(uploadEntity.getSize());
		fileMetadata.setContentSignatureType("SHA1");
		fileMetadata.setContentSignature(uploadEntity.getContentSignature());
		fileMetadata.setExtension(uploadEntity.getExtension());
		UnwrappedKey contentKeyObj = new UnwrappedKey();
		// The string passed as the wrapped content key is carried as the key data of the
		// content-key object.
		contentKeyObj.setKeyData(wrappedContentKey);
		fileMetadata.setContentKey(contentKeyObj);
		// The signature is taken before the update branch sets assetId and revId; those fields are
		// not part of the hash input.
		fileMetadata.setMetadataSignature(getAssetMetadataSignature(fileMetadata));

		// If this is an update, set the assetId and revision in fileMetadata
		if (uploadEntity.isUpdate()) {
			fileMetadata.setAssetId(uploadEntity.getAssetId());
			fileMetadata.setRevId(uploadEntity.getRevision());
			LLog.d("UPLOAD", "Updating asset=%s revision=%d parent=%s", uploadEntity.getAssetId(), uploadEntity.getRevision(),
					parentId);
		}
		BlockMetadata blockMetadata = new BlockMetadata();
		blockMetadata.setRawSignatureType("SHA1");
		blockMetadata.setRawSignature(rawSignature);
		blockMetadata.setBlockSignatureType("SHA1");
		blockMetadata.setBlockSignature(blockSignature);
		blockMetadata.setBlockNumber(blockNumber);
		blockMetadata.setBlockKey(blockKey);
		blockMetadata.setRawDataSize(uploadEntity.getSize());
		blockMetadata.setCompressionType(LynxCompression.COMPRESSION_TYPE);
		// When blockEncryptedData is null, dataSize is not set and keeps BlockMetadata's default.
		if (blockEncryptedData != null) {
			blockMetadata.setDataSize(blockEncryptedData.length);
		}

		StringBuilder sb1 = new StringBuilder();
		sb1.append(BOUNDARYHYPHENS).append(boundary).append(NEWLINE);
		sb1.append("Content-Type: application/json").append(NEWLINE);
		sb1.append("Content-Disposition: form-data; name=\"metadata\"").append(NEWLINE).append(NEWLINE);
		sb1.append(getObjectAsJSONString(fileMetadata));
		sb1.append(NEWLINE);
		// With null or empty block data only the metadata part is sent, and the block metadata is
		// left out entirely. FileUploadUtil.encryptBlockData returns an empty array for empty raw
		// data, so an empty file gives a metadata-only body.
		if ((blockEncryptedData != null) && (blockEncryptedData.length > 0)) {
			sb1.append(BOUNDARYHYPHENS).append(boundary).append(NEWLINE);
			sb1.append("Content-Type: application/json").append(NEWLINE);
			sb1.append("Content-Disposition: form-data; name=\"blockMetadata\"").append(NEWLINE).append(NEWLINE);
			sb1.append(getObjectAsJSONString(blockMetadata));
			sb1.append(NEWLINE);
			sb1.append(BOUNDARYHYPHENS).append(boundary).append(NEWLINE);
			sb1.append("Content-Type: application/octet-stream").append(NEWLINE);
			// The blockData headers end with a blank line, and the encrypted bytes follow directly
			// in bos. They never pass through a String, so binary content is not altered by
			// charset conversion.
			sb1.append("Content-Disposition: form-data; name=\"blockData\"").append(NEWLINE).append(NEWLINE);
		}
		byte[] startBlock = sb1.toString().getBytes();
		byte[] endBlock = (NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE).getBytes();

		bos = new ByteArrayOutputStream();
		try {
			bos.write(startBlock, 0, startBlock.length);
			if ((blockEncryptedData != null) && (blockEncryptedData.length > 0)) {
				// Write block content
				bos.write(blockEncryptedData, 0, blockEncryptedData.length);
			}
			bos.write(endBlock, 0, endBlock.length);
			bos.close();
		}
		catch (IOException e) {
			LLog.w("UPLOAD", "Failed to write data to output stream.", e);
		}

		// The log copy swaps the binary part for a marker. It shows "<BLOCK DATA>" even when no
		// block part was added.
		logData = sb1.toString();
		logData += "\n<BLOCK DATA>\n";
		logData += NEWLINE + BOUNDARYHYPHENS + boundary + BOUNDARYHYPHENS + NEWLINE;
		uploadData = bos.toByteArray();
		setRetryPolicy(new AuthRequestRetryPolicy());
	}

	@Override
	public StringPair loadFromNetwork() throws Exception {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		// The boundary in this header must be the same one written into uploadData, or the server
		// cannot split the parts.
		headers.set("Content-Type", "multipart/form-data; boundary=" + boundary);
		headers.set("Accept", "application/json");
		headers.set("Authorization",
				LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
		headers.set("Connection", "keep-alive");
		// Content-Length is taken from the prebuilt body.
		headers.set("Content-Length", "" + uploadData.length);
		headers.set("Device", LynxPreferences.getPreferences().getDeviceId());

		HttpEntity<byte[]> entity = new HttpEntity<byte[]>(uploadData, headers);

		// The log level checks avoid building header and body strings when those levels are off.
		if (LLog.logEnabled(LogLevel.DEBUG)) {
			LLog.d("NETWORK", "[REQUEST] PUT:" + RequestConstants.getUploadBlock() + ", "
					+ Utility.headerToString(entity.getHeaders()));
		}
		if (LLog.logEnabled(LogLevel.TRACE)) {
			LLog.t("NETWORK", "[REQUEST] PUT:" + RequestConstants.getUploadBlock() + ", " + logData);
		}

		// The cached template is reused, and each call installs a new error handler on it that
		// replaces the previous one.
		RestTemplate restTemplate = getRestTemplate();
		// Handler for logging exception
		restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public void handleError(final ClientHttpResponse response) throws IOException {
				try {
					// For a 4xx status, DefaultResponseErrorHandler throws
					// HttpClientErrorException, which is caught below. Server-error exceptions are
					// not caught here and propagate unchanged.
					super.handleError(response);
				}
				catch (HttpClientErrorException e) {
					RestTemplateErrorHandler.printException(e, response);
					LynxHttpException le = null;

					// Throw CreateFolderException in case of folder.
					if (isFolder) {
						Asset asset = new Asset();
						asset.setAssetId(assetId);
						asset.setParentId(parentId);
						asset.setType("FOLDER");
						asset.setName(fileMetadata.getName());
						asset.setContentSignature(fileMetadata.getContentSignature());
						asset.setContentSignatureType(fileMetadata.getContentSignatureType());
						asset.setMetadataSignature(fileMetadata.getMetadataSignature());
						asset.setMetadataSignatureType(fileMetadata.getMetadataSignatureType());
						asset.setCreatedWhen(DateUtility.getLastModifiedDateInIsoFormat(uploadEntity.getLastModifiedTime()));
						asset.setModifiedWhen(DateUtility.getLastModifiedDateInIsoFormat(uploadEntity.getLastModifiedTime()));
						le = new CreateFolderException(e, response.getHeaders(), asset);
					}
					else {
						le = new LynxHttpException(e, response.getHeaders());
					}
					throw le;
				}
			}
		});

		// The body is sent as a POST to the upload-asset URL, and the response body is read back
		// as raw bytes.
		ResponseEntity<byte[]> response = restTemplate.exchange(RequestConstants.getUploadAsset(), HttpMethod.POST, entity,
				byte[].class);

		if (LLog.logEnabled(LogLevel.DEBUG)) {
			LLog.d("NETWORK", "[RESPONSE] PUT:" + RequestConstants.getUploadBlock() + "," + response.getHeaders().entrySet()
					+ ", status=" + response.getStatusCode());
		}
		// The first string is the asset id given to the constructor. The second is the response
		// body decoded with the default charset.
		return new StringPair(assetId, new String(response.getBody()));
	}

	/**
	 * Both constructors share these fields; createdWhen and modifiedWhen both come from the
	 * entity's last-modified time.
	 */
	private FileMetadata getAssetMetadata(final UploadEntity uploadEntity, final String parentId) {
		FileMetadata metadata = new FileMetadata();

		metadata.setWorkspaceType(Constants.WS_TYPE_SYNC);
		metadata.setName(uploadEntity.getName());
		metadata.setBlockSize(UploadEntity.DEFAULT_BLOCK_SIZE);
		metadata.setCreatedWhen(DateUtility.getLastModifiedDateInIsoFormatForUpload(uploadEntity.getLastModifiedTime()));
		metadata.setModifiedWhen(DateUtility.getLastModifiedDateInIsoFormatForUpload(uploadEntity.getLastModifiedTime()));
		metadata.setMetadataSignatureType("SHA1");
		metadata.setParentId(parentId);
		metadata.setType(uploadEntity.getAssetType());

		return metadata;
	}

	/**
	 * The fields are joined with no separators before hashing, so the signature depends only on
	 * their order and text.
	 */
	private String getAssetMetadataSignature(final FileMetadata metadata) {
		StringBuilder builder = new StringBuilder();
		builder.append(metadata.getName()).append(metadata.getSize()).append(metadata.getModifiedWhen())
				.append(metadata.getCreatedWhen());

		return CryptoUtility.calculateBlockHashAsString(builder.toString().getBytes(), "SHA1");
	}

	/**
	 * A new ObjectMapper is made per call. Every serialization error is logged and turned into a
	 * null return.
	 */
	private String getObjectAsJSONString(final Object obj) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writer().writeValueAsString(obj);
		}
		catch (JsonGenerationException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		}
		catch (JsonMappingException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		}
		catch (IOException e) {
			LLog.w("UPLOAD", "Failed to parse JSON.", e);
		}
		return null;
	}

	@Override
	public RestTemplate getRestTemplate() {
		// The template is built on first use and kept for later calls.
		if (template == null) {
			template = Utility.getRestTemplate(false);
		}
		return template;
	}

	@Override
	public void onTokenRefreshed() {
		// Replacing the template after a token refresh means the next loadFromNetwork uses a fresh
		// one, and the error handler is installed on it again there.
		template = Utility.getRestTemplate(false);
	}
}
