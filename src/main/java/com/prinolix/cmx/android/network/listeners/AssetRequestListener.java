package com.prinolix.cmx.android.network.listeners;

import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * This is the Asset Request Listener, called when the callbacks from the Asset Request are received
 * and delegates them to the Sync Manager
 * 
 */
public class AssetRequestListener extends AbstractBackgroundRequestListener<FolderContent> {

    private final AssetManager assetManager;
    private final SyncManager syncManager;

    /**
     * requestingManager may be null. In that case successful results go straight to assetManager,
     * which must then be non-null.
     */
    public AssetRequestListener(final SyncManager requestingManager,
            final AssetManager assetManager) {
        this.syncManager = requestingManager;
        this.assetManager = assetManager;
    }

    @Override
    public void onFailure(final SpiceException exception) {
        // Without a sync manager a failure is dropped.
        if (syncManager != null) {
            syncManager.onAssetRequestFailed(exception);
        }
    }

    @Override
    public void onSuccess(final FolderContent result) {
        if(syncManager != null) {
            syncManager.onAssetRequestSuccess(result);
        }else {
            assetManager.addAssets(result);
        }
    }

}
