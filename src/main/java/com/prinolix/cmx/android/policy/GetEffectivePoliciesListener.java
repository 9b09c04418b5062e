/*
 * Relays the effective-policies result to the PolicyManager, passing along the sharing flag fixed
 * at construction so share results can be told apart from sync results. Failures go to the
 * compiled-policies failure handler.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.Policy;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class GetEffectivePoliciesListener extends AbstractBackgroundRequestListener<Policy[]> {

    private final PolicyManager policyManager;
    private final boolean sharing;

    protected GetEffectivePoliciesListener(PolicyManager policyManager, boolean isSharing) {
        this.policyManager = policyManager;
        sharing = isSharing;
    }

    @Override
    public void onSuccess(Policy[] policies) {
        this.policyManager.onGetCompiledPoliciesSuccess(policies, sharing);
    }

    @Override
    public void onFailure(SpiceException e) {
        this.policyManager.onGetCompiledPoliciesFailure(e);
    }

}
