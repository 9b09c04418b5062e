/*
 * Fetches compiled policies as a Policy array through the Spring REST template, retrying under
 * AuthRequestRetryPolicy. The sharing flag changes only the device-type URI variable: left empty
 * when sharing, set to MOBILE otherwise.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.Policy;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GetCompiledPoliciesRequest extends SpringAndroidSpiceRequest<Policy[]> {
    private final boolean sharing;
    public static final String DEFAULT_DEVICE_TYPE = "MOBILE";

    /**
     * Request to get compiled policies
     *
     */
    public GetCompiledPoliciesRequest(boolean isSharing) {
        super(Policy[].class);
        setRetryPolicy(new AuthRequestRetryPolicy());
        sharing = isSharing;
    }

    private static final String DEFAULT_MODE = "";
    private static final String DEFAULT_GROUP_ID = "";

    @Override
    public Policy[] loadDataFromNetwork() throws Exception {
        // For a sync request this yields "{device_type:MOBILE}", and for sharing "{device_type:}".
        String deviceType = sharing ? "{device_type:}" : "{device_type:" + DEFAULT_DEVICE_TYPE + "}";
        String url = RequestConstants.getCompiledPoliciesFilter();
        // The three values fill the URL template's placeholders in order: mode, group id, then
        // device type.
        return getRestTemplate().getForObject(url, Policy[].class, DEFAULT_MODE, DEFAULT_GROUP_ID, deviceType);
    }
}
