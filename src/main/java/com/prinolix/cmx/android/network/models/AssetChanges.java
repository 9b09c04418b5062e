/*
 * A batch of asset changes together with the lastChangeId string sent with them; unknown
 * properties are ignored.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetChanges {

    private AssetChange[] entries;
    private String lastChangeId;

    public AssetChange[] getEntries() {
        return entries;
    }

    public String getLastChangeId() {
        return lastChangeId;
    }
}
