/*
 * Network request, run through RoboSpice with the Spring RestTemplate, that posts a Share as the
 * body to the create-share endpoint and returns the parsed ShareResponse.
 */
package com.prinolix.cmx.android.sharing;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.Share;
import com.prinolix.cmx.android.network.models.ShareResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.ResponseEntity;

public class CreateShareRequest extends SpringAndroidSpiceRequest<ShareResponse> {

	private Share shareRequest;

	public CreateShareRequest(Share shareRequest) {
		super(ShareResponse.class);

		this.shareRequest = shareRequest;
		// Retry behaviour for this request comes from AuthRequestRetryPolicy.
		setRetryPolicy(new AuthRequestRetryPolicy());
	}

	@Override
	public ShareResponse loadDataFromNetwork() throws Exception {
		String url = RequestConstants.getCreateShare();

		// A 4xx or 5xx reply makes RestTemplate throw a client or server error exception, which
		// ShareManager later inspects; only successful bodies are returned.
		ResponseEntity<ShareResponse> responseEntity = getRestTemplate().postForEntity(url, shareRequest,
				ShareResponse.class);

		return responseEntity.getBody();
	}

}
