/*
 * Commits an upload once all blocks are sent. The constructor builds the JSON body by joining
 * strings: the wrapped content key, the upload id and the block list. loadFromNetwork PUTs that
 * body to the commit URL with uploadId as its URI variable and returns the asset id paired with
 * the response body. The two constructors differ only in where the block list comes from: a ready
 * JSONArray or a list of start/end pairs.
 */
package com.prinolix.cmx.android.upload;

import android.util.Pair;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.StringPair;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import java.util.List;

import org.json.JSONArray;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Request object to commit an upload request after all the data has been uploaded
 */
public class UploadCommitRequest extends LynxSpringBaseRequest<StringPair> {

	private final String uploadId;

	private String data;

	private String assetId;

	public UploadCommitRequest(String assetId, String uploadId, JSONArray uploadBlocks, String wrappedContentKey) {
		super(StringPair.class);
		this.uploadId = uploadId;
		this.assetId = assetId;
		// For key "K" and id "u1" the body is {"contentKey": { "keyData":"K" },"uploadId":
		// "u1","blocks":[...]}. The values are inserted as they are.
		data = "{";
		data += "\"contentKey\": { \"keyData\":\"" + wrappedContentKey + "\" },";
		data += "\"uploadId\": \"" + uploadId + "\",";
		data += "\"blocks\":" + uploadBlocks.toString();
		data += "}";
	}

	/**
	 * This constructor never sets assetId, so the StringPair returned later carries null as its
	 * first string.
	 */
	public UploadCommitRequest(String uploadId, List<Pair<Integer, Integer>> uploadBlocks, String wrappedContentKey) {
		super(StringPair.class);
		this.uploadId = uploadId;
		String blocksString = "[";
		for (int i = 0; i < uploadBlocks.size(); i++) {
			// A comma goes before every entry except the first. Pairs (0,99) and (100,149) give
			// [{"start":0,"end":99},{"start":100,"end":149}], and an empty list gives [].
			if (i > 0) {
				blocksString += ",";
			}
			Pair<Integer, Integer> p = uploadBlocks.get(i);
			blocksString += "{";
			blocksString += "\"start\":" + p.first;
			blocksString += ",\"end\":" + p.second;
			blocksString += "}";
		}
		blocksString += "]";
		data = "{";
		data += "\"contentKey\": { \"keyData\":\"" + wrappedContentKey + "\" },";
		data += "\"uploadId\": \"" + uploadId + "\",";
		data += "\"blocks\":" + blocksString;
		data += "}";
	}

	@Override
	public StringPair loadFromNetwork() throws Exception {
		HttpHeaders map = new HttpHeaders();
		map.set("Content-Type", "application/json");
		map.set("Accept", "application/json");
		map.set("Authorization", LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
		map.set("Device", LynxPreferences.getPreferences().getDeviceId());
		HttpEntity<String> entity = new HttpEntity<String>(data, map);

		// The URL template takes uploadId as its only variable. The response body becomes the
		// second string of the result.
		ResponseEntity<String> response = Utility.getRestTemplate().exchange(RequestConstants.getUploadCommit(), HttpMethod.PUT, entity, String.class,
				uploadId);
		return new StringPair(assetId, response.getBody());
	}
}
