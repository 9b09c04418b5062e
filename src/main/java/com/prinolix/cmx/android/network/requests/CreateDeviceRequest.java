package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Asynchronously register this device with the server.
 */
public class CreateDeviceRequest extends SpringAndroidSpiceRequest<Device> {

	private final Device deviceInfo;

	/**
	 * Construct a CreateDeviceRequest with the given Device information.
	 */
	public CreateDeviceRequest(Device deviceInfo) {
		super(Device.class);

		// Null is rejected here, so loadDataFromNetwork can use deviceInfo without checks.
		if (deviceInfo == null) throw new IllegalArgumentException("Device can not be null.");
		this.deviceInfo = deviceInfo;
	}

	@Override
	public Device loadDataFromNetwork() throws Exception {

		LLog.i("NETWORK", "CreateDeviceRequest Registering device: " + deviceInfo.getNativeIdentifier());

		// Plain concatenation: the API location must end with its own slash for this to form a
		// valid path.
		final String url = RequestConstants.getAPILocation() + "devices/";

		// Post the new deviceInfo info to the server
		final Device newDeviceInfo =
				getRestTemplate().postForObject(url, deviceInfo, Device.class);

		return newDeviceInfo;
	}
}
