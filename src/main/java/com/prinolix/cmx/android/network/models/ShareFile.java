/*
 * Names one file in a share request by asset id and an optional revision.
 */
package com.prinolix.cmx.android.network.models;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ShareFile {

    private String assetId;
    /**
     * A Long, so with NON_NULL a null revision is left out of the JSON instead of being sent as 0.
     */
    private Long revId;

    public static ShareFile createShareFile(final String assetId, final Long revId) {
        final ShareFile file = new ShareFile();
        file.assetId = assetId;
        file.revId = revId;
        return file;
    }

    public String getAssetId() {
        return assetId;
    }

    public Long getRevId() {
        return revId;
    }
}
