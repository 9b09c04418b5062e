/*
 * Fetches the currently authenticated user with a GET request. The Authorization header comes from
 * the device settings, JSON is requested, and the given device id goes in a "Device" header. The
 * user is taken from the response body.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.User;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Retrieve the currently authenticated user for the provided device id
 */
public class CurrentUserRequest extends
SpringAndroidSpiceRequest<User> {
	
	private final String deviceId;

	public CurrentUserRequest(String deviceId) {
		super(User.class);
		this.deviceId = deviceId;
	}

	@Override
	public User loadDataFromNetwork() throws Exception {
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());		
		httpHeaders.set("Accept", "application/json");
		httpHeaders.set("Device", deviceId);
		// The empty-string body exists only to carry the headers into exchange.
		HttpEntity<String> inStringEntity = new HttpEntity<String>("", httpHeaders);

		// Uses Utility's RestTemplate rather than the request's own template.
		return Utility.getRestTemplate().exchange(
				RequestConstants.getCurrentUser(),
				HttpMethod.GET, inStringEntity, User.class).getBody();
	}
}
