/*
 * Device configuration read from the server: the features, the metered-sync and backup flags, the
 * key stack, the workspaces and a string map for the cmk configuration. Unknown properties are
 * ignored. Two more flags are not part of the payload; the client sets them through their setters,
 * and they are false until then.
 */
package com.prinolix.cmx.android.network.models;

import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.crypto.Workspace;
import com.prinolix.cmx.android.policy.Feature;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceConfiguration {

    private Feature[] features;
    private boolean syncOverMetered;
    private boolean backupEnabledDownload;
    private boolean backupEnabledPreview;
    /**
     * Keys as UnwrappedKey objects; null if the server sends no key stack.
     */
    private UnwrappedKey[] keyStack;
    private Workspace[] workspaces;
    /**
     * String-to-string map, null when absent.
     */
    private Map<String, String> cmkConfig;

    // set by the client, not sent by the server
    private boolean isSyncShareEnabled;
    /**
     * Set by the client like the flag above; false until setIsCMKEnabled is called.
     */
    private boolean isCMKEnabled;

    public Feature[] getFeatures() {
        return features;
    }

    public boolean isSyncOverMetered() {
        return syncOverMetered;
    }

    /**
     * The backup flags use get-style accessors rather than is-style ones.
     */
    public boolean getBackupEnabledDownload() {
        return backupEnabledDownload;
    }

    public boolean getBackupEnabledPreview() {
        return backupEnabledPreview;
    }

    public UnwrappedKey[] getKeyStack() {
        return keyStack;
    }

    public Workspace[] getWorkspaces() {
        return workspaces;
    }

    public Map<String, String> getCmkConfig() {
        return cmkConfig;
    }

    public boolean getIsSyncShareEnabled() {
        return isSyncShareEnabled;
    }

    public void setIsSyncShareEnabled(final boolean isSyncShareEnabled) {
        this.isSyncShareEnabled = isSyncShareEnabled;
    }

    public boolean getIsCMKEnabled() {
        return isCMKEnabled;
    }

    public void setIsCMKEnabled(final boolean isCMKEnabled) {
        this.isCMKEnabled = isCMKEnabled;
    }
}
