/*
 * Holds the devices, workspaces and deleted devices from a JSON response. JsonIgnoreProperties
 * makes Jackson skip JSON properties that have no matching member instead of failing.
 */
package com.prinolix.cmx.android.model;

import com.prinolix.cmx.android.crypto.Workspace;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetUserDevicesWorkspacesResponse {

    private Device[] devices;

    private Workspace[] workspaces;

    private Device[] deletedDevices;

    public Device[] getDevices() {
        return devices;
    }

    public Workspace[] getWorkspaces() {
        return workspaces;
    }

    public Device[] getDeletedDevices() {
        return deletedDevices;
    }

    public void setDeletedDevices(final Device[] deletedDevices) {
        this.deletedDevices = deletedDevices;
    }
}
