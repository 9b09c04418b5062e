/*
 * Cancels an upload by sending a DELETE to the upload-cancel URL template, with the upload id as
 * its only URI variable. The request carries authorization, keep-alive and device-id headers and
 * no body. It returns the response body as a String.
 */
package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class UploadCancelRequest extends LynxSpringBaseRequest<String> {
	private final String mUploadId;

	public UploadCancelRequest(String uploadId) {
		super(String.class);
		mUploadId = uploadId;
	}

	@Override
	public String loadFromNetwork() throws Exception {
		HttpHeaders map = new HttpHeaders();
		map.set("Authorization", LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
		map.set("Connection", "keep-alive");
		map.set("Device", LynxPreferences.getPreferences().getDeviceId());
		// A null body makes the entity carry only headers, which suits a DELETE.
		HttpEntity<String> entity = new HttpEntity<String>(null, map);

		RestTemplate restTemplate = Utility.getRestTemplate();
		// The template's single placeholder is filled with mUploadId.
		ResponseEntity<String> response = restTemplate.exchange(RequestConstants.getUploadCancel(), HttpMethod.DELETE, entity, String.class, mUploadId);

		return response.getBody();
	}
}
