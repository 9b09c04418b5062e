/*
 * Loads the device configuration with one GET to the URL from RequestConstants and returns the
 * response body parsed as DeviceConfiguration. Unlike the policy requests, no retry policy is set
 * here.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GetDeviceConfigurationRequest  extends SpringAndroidSpiceRequest<DeviceConfiguration> {

    /**
     * Request to get device configurations
     */
    public GetDeviceConfigurationRequest() {
        super(DeviceConfiguration.class);
    }

    @Override
    public DeviceConfiguration loadDataFromNetwork() throws Exception {
        String url = RequestConstants.getDeviceConfiguration();
        // getBody() is null when the response carries no content.
        return getRestTemplate().getForEntity(url, DeviceConfiguration.class).getBody();
    }
}
