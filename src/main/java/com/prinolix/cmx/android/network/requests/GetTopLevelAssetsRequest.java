/*
 * Fetches the non-deleted top-level assets of either the sync workspace or one backup device's
 * workspace and returns them sorted by name inside a FolderContent. The constructor that ran
 * decides both the workspace type and the URL template.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AssetChildrenReponse;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.FolderContent;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Get contents of sync space or backup device
 */
public class GetTopLevelAssetsRequest extends LynxSpringBaseRequest<FolderContent> {

    /**
     * Non-null only for backup. loadFromNetwork uses it to pick the backup URL and passes it as
     * the third template variable.
     */
    private String deviceId = null;
    private String workspaceType = "SYNC";

    public GetTopLevelAssetsRequest() {
        super(FolderContent.class);
        workspaceType = "SYNC";
        setRetryPolicy(new AuthRequestRetryPolicy());
    }

    public GetTopLevelAssetsRequest(String id) {
        super(FolderContent.class);
        deviceId = id;
        workspaceType = "BACKUP";
        setRetryPolicy(new AuthRequestRetryPolicy());
    }

    @Override
    public FolderContent loadFromNetwork() throws Exception {
        AssetChildrenReponse response;

        if (deviceId != null)
            response = getRestTemplate().getForObject(RequestConstants.getTopLevelBackupAssets(),
                    AssetChildrenReponse.class, "non_deleted", workspaceType, deviceId);
        else
            response = getRestTemplate().getForObject(RequestConstants.getTopLevelSyncAssets(),
                    AssetChildrenReponse.class, "non_deleted", workspaceType);

        // sort entries here by name
        Arrays.sort(response.getEntries(), new Comparator<Asset>() {
            @Override
            public int compare(Asset lhs, Asset rhs) {
                // The comparison ignores case, so "apple" sorts before "Banana". Every name must
                // be non-null.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Every top-level listing is tagged with the fixed id "0".
        return new FolderContent("0", response.getEntries());
    }
}
