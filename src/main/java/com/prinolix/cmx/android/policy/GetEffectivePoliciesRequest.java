/*
 * Fetches effective policies as a Policy array and retries under AuthRequestRetryPolicy. The flag
 * fixed at construction picks the share endpoint or the sync endpoint.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.Policy;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GetEffectivePoliciesRequest extends SpringAndroidSpiceRequest<Policy[]> {

    private final boolean sharing;
    public static final String DEFAULT_DEVICE_TYPE = "MOBILE";

    public GetEffectivePoliciesRequest(boolean isSharing) {
        super(Policy[].class);
        setRetryPolicy(new AuthRequestRetryPolicy());
        sharing = isSharing;
    }

    @Override
    public Policy[] loadDataFromNetwork() throws Exception {

        // Each branch assigns this, and a response without a body leaves it null.
        Policy[] policies;

        if(sharing){
            LLog.i("POLICY", "Calling share policies.");
            String url = RequestConstants.getEffectiveSharePolicies();
            // The share URL is used as is, with no URI variables.
            policies = getRestTemplate().getForObject(url, Policy[].class);
        } else {
            LLog.i("POLICY", "Calling sync policies.");
            String url = RequestConstants.getEffectiveSyncPolicies();
            // The sync URL takes MOBILE as its single URI variable.
            policies = getRestTemplate().getForObject(url, Policy[].class, DEFAULT_DEVICE_TYPE);
        }

        return policies;
    }
}
