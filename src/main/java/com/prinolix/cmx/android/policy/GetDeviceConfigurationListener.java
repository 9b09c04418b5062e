/*
 * Forwards the outcome of a device configuration request to the PolicyManager given at
 * construction, calling its success handler with the result or its failure handler with the
 * SpiceException.
 */
package com.prinolix.cmx.android.policy;

import com.prinolix.cmx.android.network.listeners.AbstractBackgroundRequestListener;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class GetDeviceConfigurationListener  extends AbstractBackgroundRequestListener<DeviceConfiguration> {

    private final PolicyManager policyManager;

    /**
     * Protected, so it is created only within this package or by subclasses.
     */
    protected GetDeviceConfigurationListener(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @Override
    public void onSuccess(DeviceConfiguration deviceConfiguration) {
        this.policyManager.onGetDeviceConfigurationSuccess(deviceConfiguration);
    }

    @Override
    public void onFailure(SpiceException e) {
        this.policyManager.onGetDeviceConfigurationFailed(e);
    }

}
