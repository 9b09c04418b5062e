/*
 * Jackson model of a workspace: its type, the id of its device and its key as an UnwrappedKey,
 * with unknown properties ignored.
 */
package com.prinolix.cmx.android.crypto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Workspace {

    private String workspaceType;
    private String deviceId;
    private UnwrappedKey wsKey;

    public String getWorkspaceType() {
        return workspaceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UnwrappedKey getWsKey() {
        return wsKey;
    }
}
