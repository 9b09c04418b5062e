/*
 * One entry of a change list: its change id, a change type string and the affected asset, read
 * from JSON with unknown properties ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetChange {

    private String changeId;
    private String changeType;
    private Asset asset;

    public String getChangeId() {
        return changeId;
    }

    public String getChangeType() {
        return changeType;
    }

    public Asset getAsset() {
        return asset;
    }
}
