package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.crypto.Workspace;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.model.DeviceType;
import com.prinolix.cmx.android.model.GetUserDevicesWorkspacesResponse;
import com.prinolix.cmx.android.network.constants.RequestConstants;

import org.springframework.http.ResponseEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Get list of user backup devices and backup device workspaces
 */
public class GetUserDevicesWorkspacesRequest extends LynxSpringBaseRequest<GetUserDevicesWorkspacesResponse> {

    private final String userId;

    public GetUserDevicesWorkspacesRequest(String id) {
        super(GetUserDevicesWorkspacesResponse.class);
        userId = id;
    }

    @Override
    public GetUserDevicesWorkspacesResponse loadFromNetwork() throws Exception {

        ResponseEntity<GetUserDevicesWorkspacesResponse> responseEntity = getRestTemplate().getForEntity(RequestConstants.getListOfWorkspaces(), GetUserDevicesWorkspacesResponse.class, userId);
        GetUserDevicesWorkspacesResponse response = responseEntity.getBody();

        // workspaces wrapped key storing
        List<Device> deviceList = new ArrayList<Device>();
        for (Device device : response.getDevices()) {
            // Only PC devices count as backup devices. Other types get no key and are not stored.
            if (device.getDeviceType().compareTo(DeviceType.PC) == 0) {
                deviceList.add(device);
                for (Workspace workspace : response.getWorkspaces()) {
                    // Device ids are matched ignoring case. Every matching workspace is passed on,
                    // in list order.
                    if (device.getDeviceId().equalsIgnoreCase(workspace.getDeviceId())) {
                        LynxContext.getAppContext().putWrappedBackupWorkspaceKey(device.getDeviceId(), workspace.getWsKey());
                    }
                }
            }
        }

        // A backup device counts as deleted if it is in the stored device list
        // but not in the backup list returned by this call.
        if (LynxContext.getAppContext().getUserDevices() != null) {
            Set<String> deviceIdSet = new HashSet<String>();

            // first load up all current device ids into the set
            for (Device device : deviceList) {
                deviceIdSet.add(device.getDeviceId());
            }

            // then iterate through the stored devices and collect those
            // whose id is not yet in the set (add returns false for duplicates)
            List<Device> deletedDevices = new ArrayList<Device>();
            for (Device device : LynxContext.getAppContext().getUserDevices()) {
                // Since add also records the id, a stored id that appears twice is reported and
                // removed only once.
                if (deviceIdSet.add(device.getDeviceId())) {
                    LLog.d("NETWORK", "Backup device deleted, Device Id - %s; Device Name - %s", device.getDeviceId(), device.getName());
                    deletedDevices.add(device);
                    LynxContext.getAppContext().removeWrappedBackupWorkspaceKey(device.getDeviceId());
                }
            }
            response.setDeletedDevices(deletedDevices.toArray(new Device[deletedDevices.size()]));
        }

        // This must come after the comparison above, which reads the previous stored list.
        LynxContext.getAppContext().setUserDevices(deviceList);

        return response;
    }
}
