package com.prinolix.cmx.android.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.db.DatabaseUtility;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AssetChanges;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The Class SyncManager adds content from the server to the local database content provider and
 * compares locally downloaded asset revisions with the obtained revisions.
 *
 */
@SuppressWarnings("ucd")
public class SyncManager {

    private static final String TAG_SYNC = "SYNC";

    public interface GetSyncChangeListener {

        void onSuccess();

        void onFailed(SpiceException error);
    }

    private final TransferManager transferManager;
    private final AssetManager assetManager;
    private final Messenger messenger;
    /**
     * Contains list of locally downloaded sync folder root assets
     */
    private Map<String, Asset> alreadyDownloadedAssets = null;

    /**
     * A set of assets ids which are not in sync
     */
    private Set<String> assetsNotInSync;

    private static SyncManager syncManager;

    private final RequestListener<AssetChanges> changeListener;

    private final ArrayList<GetSyncChangeListener> listeners = new ArrayList<GetSyncChangeListener>();

    protected SyncManager(TransferManager transferManager, AssetManager assetManager, Messenger messenger) {
        if (transferManager == null) {
            throw new IllegalArgumentException("transfer manager can not be null");
        }

        if (assetManager == null) {
            throw new IllegalArgumentException("asset messenger can not be null");
        }

        this.transferManager = transferManager;
        this.assetManager = assetManager;
        this.messenger = messenger;
        this.assetsNotInSync = null;

        // Success listeners are notified only after the asset manager has finished writing the
        // changes to the database. A database failure goes straight to notifySyncChangesFailure,
        // so the 409 and 401 handling does not apply to it.
        changeListener = new RequestListener<AssetChanges>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                LLog.d(TAG_SYNC, "Get sync changes failed - " + e.getMessage());
                handleSyncChangesFailure(e);
            }

            @Override
            public void onRequestSuccess(AssetChanges assetChanges) {
                LLog.i(TAG_SYNC, "Get sync changes success. Changes count = " + assetChanges.getEntries().length);
                assetManager.addAssetChanges(assetChanges, new AssetChangeProgressListener() {
                    @Override
                    public void onAssetChangesProcessed() {
                        LLog.i(TAG_SYNC, "Get sync changes success - database changes done");
                        handleSyncChangesSuccess();
                    }

                    @Override
                    public void onAssetChangesFailed(Exception e) {
                        notifySyncChangesFailure(new SpiceException(e));
                    }
                });
            }
        };
    }

    /**
     * Only the first call creates the instance. Arguments passed to later calls are ignored.
     */
    public static SyncManager getSyncManager(TransferManager transferManager, AssetManager assetManager, Messenger messenger) {
        if (syncManager == null) {
            syncManager = new SyncManager(transferManager, assetManager, messenger);
        }
        return syncManager;
    }

    /**
     * The Method to be called to start initial parsing/syncing of the database
     */
    public void doInitialSync() {
        LLog.d(TAG_SYNC, "doInitialSync called");
        // With a stored last change id and a non-empty database, an empty pending set marks
        // initial sync complete and no folders are browsed.
        if (!LynxPreferences.getPreferences().getLastChangeId().isEmpty()
                && assetManager.getNumberOfAssets() != 0) {
            synchronized (this) {
                assetsNotInSync = new HashSet<String>();
            }
        } else {
            setAlreadyDownloadedAssets(LynxObserverService.findDownloadedSyncAssets(LynxContext.getAppContext()));
            if (assetManager.getNumberOfAssets() == 0) {
                // Folder "0" stays pending until the top-level browse answers, so polling cannot
                // start before the root is loaded.
                synchronized (this) {
                    assetsNotInSync = new HashSet<String>();
                    assetsNotInSync.add("0");
                }

                sendMsgToExecuteSyncChanges(0);

                transferManager.getTopLevelFolders();
            } else {
                // Resumes browsing folders left out of sync in the database. If none are left, the
                // top-level folders are fetched again only when the root row is missing.
                Cursor cursor = assetManager.getFoldersNotInSync();

                if (cursor != null && cursor.getCount() > 0) {
                    syncAssetsFromDatabase(cursor);
                } else {

                    // check whether root folder still exist in db
                    if (assetManager.getContext() != null
                            && !checkIfRootFolderExists(assetManager.getContext())) {
                        transferManager.getTopLevelFolders();
                    }
                }
                // syncAssetsFromDatabase does not close the cursor, so it is closed here on both
                // branches.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Checks if root folder exist in our database
     *
     * @param context
     *         to query our content provider
     *
     * @return true if data exists otherwise false
     */
    private boolean checkIfRootFolderExists(Context context) {
        // A root row is recognised by parentAssetId=0. A null cursor counts as no root.
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(
                    LynxContentProvider.CONTENT_URI_ASSETS, null,
                    "parentAssetId=0", null, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;
        }
        return false;
    }


    /**
     * Requests browsing of the given folder assets that are not synced yet, and starts polling
     * once the initial sync is complete.
     *
     * @param assets
     *         assets returned by the server, may be null
     */
    private void syncAssets(Asset[] assets) {
        if (assets != null) {
            for (int i = 0; i < assets.length; i++) {
                if (assets[i].getType().contentEquals("FOLDER")) {//check is not existing in db
                    int assetStatus = assetManager.getAssetStatus(assets[i].getAssetId());
                    if (assetStatus < 0 || assetStatus == AssetManager.ASSET_NOT_INSYNC) {

                        // The id is added before the browse request is made, so its response
                        // always finds the id to remove. isInitialSyncComplete cannot turn true
                        // while a request is still outstanding.
                        synchronized (this) {
                            if (assetsNotInSync == null) {
                                assetsNotInSync = new HashSet<String>();
                            }
                            assetsNotInSync.add(assets[i].getAssetId());
                        }
                        transferManager.browseAsset(assets[i].getAssetId(), true);
                    }
                }
            }
        }

        // This check runs after every browse response. Polling starts on the response that empties
        // the pending set.
        if (isInitialSyncComplete()) {
            // now parsing has completed, so set last change ID to the first change ID
            // in preparation for polling (and retrieving any changes that might have occurred
            // since first change ID.
            addOrphanAssetsToOrphanAssetsTable();
            startPolling();
        }
    }

    /**
     * Requests browsing of every folder in the cursor that is not in sync yet, and starts polling
     * once the initial sync is complete.
     *
     * @param cursor
     *         folders not in sync, read from the database
     */
    private void syncAssetsFromDatabase(Cursor cursor) {
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                // The cursor must contain an "assetId" column.
                String assetId = cursor.getString(cursor.getColumnIndex("assetId"));

                synchronized (this) {
                    if (assetsNotInSync == null) {
                        assetsNotInSync = new HashSet<String>();
                    }
                    assetsNotInSync.add(assetId);
                }
                transferManager.browseAsset(assetId, true);

                cursor.moveToNext();
            }

            if (isInitialSyncComplete()) {
                addOrphanAssetsToOrphanAssetsTable();
                startPolling();
            }
        }
    }

    /**
     * Adds the remaining downloaded assets that have an orphan record to the asset and revision tables,
     * and deletes the other files from the file system.
     */
    private void addOrphanAssetsToOrphanAssetsTable() {
        // Entries still here were not matched during browsing, because
        // processAlreadyDownloadedAsset removes matched ones. A file with an orphan record at the
        // same revision is kept as a FILE marked REVISION_DELETED_ON_SERVER. Any other file is
        // deleted, and the result of delete is ignored.
        if (alreadyDownloadedAssets != null && alreadyDownloadedAssets.size() > 0) {

            ArrayList<String> orphanAssetIds = new ArrayList<String>(alreadyDownloadedAssets.keySet());
            ArrayList<Asset> orphanAssets = new ArrayList<Asset>();

            for (String assetId : orphanAssetIds) {
                Asset orphanAsset = alreadyDownloadedAssets.get(assetId);

                Asset correspondingAsset = assetManager.getOrphanAsset(assetId, orphanAsset.getRevId());

                if (correspondingAsset != null) {
                    // populate required fields from downloaded asset object
                    correspondingAsset.setModifiedWhen(orphanAsset.getModifiedWhen());
                    correspondingAsset.setSize(orphanAsset.getSize());

                    orphanAssets.add(correspondingAsset);

                    // The orphan record is deleted once its data has been copied into the asset
                    // that will be written below.
                    assetManager.deleteOrphanAsset(assetId);
                } else {
                    // delete file from file system
                    File file = new File(orphanAsset.getLocalPath());
                    file.delete();
                }
            }

            if (orphanAssets.size() > 0) {
                for (Asset orphanAsset : orphanAssets) {
                    orphanAsset.setType("FILE");
                    orphanAsset.setRevisionStatus(AssetManager.REVISION_DELETED_ON_SERVER);

                    ContentValues assetData = DatabaseUtility.createAssetsTableValues(orphanAsset, orphanAsset.getParentId());
                    assetManager.putInAssetTable(assetData, orphanAsset.getAssetId());

                    ContentValues revisionData = DatabaseUtility.createRevisionsTableValues(orphanAsset);
                    assetManager.putInRevisionTable(revisionData);
                }
            }

            // each downloaded file is kept or deleted once; a later pass would find its orphan record gone
            alreadyDownloadedAssets.clear();
        }
    }

    /**
     * Start polling once initial sync is done.
     */
    private void startPolling() {
        LLog.i(TAG_SYNC, "Initial sync complete - " + assetManager.getNumberOfAssets());
        // Overwrites any stored last change id.
        LynxPreferences.getPreferences().putLastChangeId(LynxPreferences.getPreferences().getFirstChangeId());
        BackgroundHandlerHelper.startNotificationsPolling(isSyncEnabledAsFeature());
    }

    /**
     * Passing null only reruns the completion check. The failed folder id stays pending, so
     * initial sync cannot complete through this path.
     */
    public void onAssetRequestFailed(SpiceException spiceException) {
        syncAssets(null);
        Utility.handleException(spiceException, RequestType.BROWSE_FOLDER, messenger);
    }

    public void onAssetRequestSuccess(FolderContent folderContent) {

        // The answered folder is removed before syncAssets adds its sub-folders and checks
        // completion. For example, pending {"0"} and a response for "0" holding folders a and b
        // leaves {a, b}. Sync completes after both have answered.
        synchronized (this) {
            if (assetsNotInSync != null) {
                assetsNotInSync.remove(folderContent.getFolderId());
            } else {//ideally the code should never go here
                LLog.i(TAG_SYNC, "Unexpected code path - initial sync was not complete");
            }
        }

        boolean topLevelAssetLoaded = false;

        if (folderContent != null && assetManager != null) {
            // Populate top level assets into asset table
            if (folderContent.getFolderId() != null && folderContent.getFolderId().contentEquals("0")) {
                LLog.d(TAG_SYNC, "Add top level asset to database");
                assetManager.addTopLevelAssets(folderContent);
                topLevelAssetLoaded = true;
            } else {
                addAssets(folderContent);
            }
        }

        syncAssets(folderContent.getFolderContents());

        if (topLevelAssetLoaded) { // Check if top level asset is obtained and added to the Asset table
            // send this to UI so that activity can deal with root folder data
            Message msg = Message.obtain();
            msg.what = Constants.SEND_TOP_LEVEL_FOLDER_LOADED;

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                LLog.w(TAG_SYNC, "Failed to send TOP_LEVEL_FOLDER_LOADED message: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * After successful response from server, this method adds the assets to the underlying local database.
     *
     * @param folderContent
     *         folder content returned by the server
     */
    private void addAssets(FolderContent folderContent) {
        if (folderContent != null && assetManager != null) {

            // verify if locally available asset is still available in case of sync descendent assets
            if (alreadyDownloadedAssets != null && alreadyDownloadedAssets.size() > 0) {

                Asset[] assets = folderContent.getFolderContents();

                if (assets != null) {
                    for (Asset asset : assets) {
                        if (alreadyDownloadedAssets.containsKey(asset.getAssetId())) {
                            // Get asset from downloaded db
                            Asset downloadedAsset = alreadyDownloadedAssets.get(asset.getAssetId());

                            processAlreadyDownloadedAsset(downloadedAsset, asset);
                        }
                    }
                }
            }

            // insert this revision
            assetManager.addAssets(folderContent);
        }
    }

    private void processAlreadyDownloadedAsset(Asset downloadedAsset, Asset serverAsset) {

        // compare revisions
        compareRevisionsAndSignatures(serverAsset, downloadedAsset);

        // add folder to observer service
        observeFolder(downloadedAsset.getAssetId());

        //Once we have added this asset to database, we can delete this value from orphan table
        assetManager.deleteOrphanAsset(downloadedAsset.getAssetId());

        // delete this asset id key so that we don't process this one anymore
        alreadyDownloadedAssets.remove(serverAsset.getAssetId());
    }

    /**
     * Same revision and same signature gives REVISION_CONTENT_INSYNC. Same revision with a
     * different signature gives REVISION_MODIFIED_LOCALY. Different revisions store the local copy
     * as its own revision and give the server asset one of the METADATA_IN_SYNC_OLD_CONT_SYNC
     * statuses. If the signature cannot be calculated, the local signature stays empty and so
     * matches no non-empty signature.
     */
    private void compareRevisionsAndSignatures(Asset fromServer, Asset localAsset) {

        String contentSignatureLocal = "";
        File localFile = new File(localAsset.getLocalPath());
        try {
            contentSignatureLocal = Utility.calculateContentSignature(localFile);
        } catch (IOException e) {
            LLog.w(TAG_SYNC, "Failed to calculate signature for assetId = %s", localAsset.getAssetId(), e);
        }

        // check if fromServer and localasset revision ID's and signatures match
        if (fromServer.getRevId().equals(localAsset.getRevId())) {
            // Both Revision IDs match so check signatures
            if (contentSignatureLocal.equals(fromServer.getContentSignature())){
                // signatures match so in sync
                LLog.d(TAG_SYNC, "Setting status of synced asset = %s to status = %s", fromServer.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC);
                fromServer.setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);
            } else { // signatures don't match so Conflict
                LLog.d(TAG_SYNC, "Setting status of synced asset = %s to status = %s", fromServer.getAssetId(), AssetManager.REVISION_MODIFIED_LOCALY);
                fromServer.setRevisionStatus(AssetManager.REVISION_MODIFIED_LOCALY);
            }
        } else { // revision Id's differ, so Orphan & Synced revision
            // Create Orphan Revision
            LLog.d(TAG_SYNC, "Setting status of downloaded asset = %s to status = %s", localAsset.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC);
            localAsset.setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);

            // Create Synced revision
            LLog.d(TAG_SYNC, "Setting status of synced asset = %s to status = %s", fromServer.getAssetId(), AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC);
            fromServer.setRevisionStatus(AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC);

            // The local file is compared with the orphan record only when that record has a stored
            // signature.
            String contentSignatureServer = assetManager.getOrphanAssetContentSignature(localAsset.getAssetId(), localAsset.getRevId());
            // Check if check if SD-card file is different from cloud file
            if (contentSignatureServer != null && !contentSignatureServer.isEmpty()) {
                if (!contentSignatureLocal.equals(contentSignatureServer)) {
                    // File is not synced, so mark this on UI
                    LLog.d(TAG_SYNC, "Setting status of downloaded asset = %s to status = %s", localAsset.getAssetId(), AssetManager.REVISION_MODIFIED_LOCALY);
                    localAsset.setRevisionStatus(AssetManager.REVISION_MODIFIED_LOCALY);

                    LLog.d(TAG_SYNC, "Setting status of synced asset = %s to status = %s", fromServer.getAssetId(), AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED);
                    fromServer.setRevisionStatus(AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED);
                }
            }

            assetManager.insertAssetAsNewRevision(localAsset, true);
        }
    }

    private void observeFolder(String assetId) {
        if (assetManager != null) {
            Context context = assetManager.getContext();
            if (context != null) {
                LynxObserverService observerService = ((LynxContext) context.getApplicationContext()).getObserverService();
                if (observerService != null) {
                    observerService.observeFolder(assetId, LynxObserversManager.FOLDER_TYPE_SYNC);
                }
            }
        }
    }

    /**
     * The first id ever persisted becomes the first change id. Every later one replaces the last
     * change id. For example, ids a, b, c leave first=a and last=c.
     */
    public static void persistChangeId(String changeId) {
        if (LynxPreferences.getPreferences().getFirstChangeId().isEmpty()) {
            // if FirstId is not persisted yet
            LLog.d(TAG_SYNC, "persistChangeId firstChangeId, changeId=" + changeId);
            LynxPreferences.getPreferences().putFirstChangeId(changeId);
        } else {
            // store the changeId as last change ID
            LLog.d(TAG_SYNC, "persistChangeId lastChangeId, changeId=" + changeId);
            LynxPreferences.getPreferences().putLastChangeId(changeId);
        }
    }

    public synchronized boolean isInitialSyncComplete() {
        return assetsNotInSync != null && assetsNotInSync.isEmpty();
    }

    public void executeSyncChanges(final int messageCode) {
        transferManager.getChanges(getLastChangeId(), changeListener, messageCode);
    }

    /**
     * Falls back to the first change id until a last change id has been stored.
     */
    public static String getLastChangeId() {
        return !LynxPreferences.getPreferences().getLastChangeId().isEmpty() ? LynxPreferences.getPreferences().getLastChangeId() : LynxPreferences.getPreferences().getFirstChangeId();
    }

    public void setAlreadyDownloadedAssets(Map<String, Asset> downloadedSyncAssets) {
        this.alreadyDownloadedAssets = downloadedSyncAssets;
    }

    public synchronized boolean isAssetSynchronizing(String assetId) {
        if (assetsNotInSync != null) {
            return assetsNotInSync.contains(assetId);
        }
        return false;
    }

    private boolean isSyncEnabledAsFeature() {
        DeviceConfiguration deviceConfiguration = null;
        LynxPreferences lynxPreferences = LynxPreferences.getPreferences();
        if (lynxPreferences != null) {
            deviceConfiguration = lynxPreferences.getDeviceConfiguration();
        }

        // If config is null then it will default to false
        return deviceConfiguration != null && deviceConfiguration.getIsSyncShareEnabled();
    }

    /**
     * Call this method to start getting the sync changes. Has no effect unless syncing is enabled
     * as a feature on this device (see isSyncEnabledAsFeature).
     *
     * @param messageCode
     *         what to do after successful change retrieval process
     */
    public void callGetSyncChanges(final int messageCode) {
        if (!isSyncEnabledAsFeature()) return;//not a sync device so don't do any sync

        synchronized (this) {
            // Goes through the static instance, which setInstance may have replaced. The no-op
            // listener only joins the pending request.
            if (syncManager != null) {
                syncManager.requestGetSyncChanges(new GetSyncChangeListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed(SpiceException error) {
                    }
                }, messageCode);
            } else {
                LLog.w(TAG_SYNC, "Could not sync changes, sync manager is null");
            }
        }
    }

    private void requestGetSyncChanges(GetSyncChangeListener changeListener, int messageCode) {
        LLog.d(TAG_SYNC, "Send message MSG_NOTIFICATIONS_SYNC, listeners: " + listeners.size());
        // Only the first waiting listener sends the sync message. Later ones join the list and
        // share its result, because the list is cleared only on success or failure. Both callers
        // hold the lock on this object.
        if (listeners.isEmpty()) {
            listeners.add(changeListener);
            if(LynxContext.getAppContext().getDeviceSettings().isLoggedIn() && LynxContext.getAppContext().isAppInForground()) {
                Message msg = Message.obtain();
                msg.what = BackgroundProcessor.MSG_NOTIFICATIONS_SYNC;
                msg.arg1 = messageCode;
                BackgroundHandler.getInstance().getHandler().sendMessage(msg);
            }else{
                // When the user is not logged in or the app is not in the foreground, no message
                // is sent and the waiting listeners fail at once.
                handleSyncChangesFailure(new SpiceException("User not logged in"));
            }
        } else {
            listeners.add(changeListener);
        }
    }

    /**
     * Call this method to start getting the sync changes. Has no effect unless syncing is enabled
     * as a feature on this device (see isSyncEnabledAsFeature). For a refresh request while the
     * initial sync is not complete yet, the listener is notified of success right away.
     *
     * @param changeListener
     *         notified when the change retrieval succeeds or fails
     * @param messageCode
     *         what to do after successful change retrieval process
     * @see #callGetSyncChanges(int)
     */
    public void callGetSyncChanges(final GetSyncChangeListener changeListener, final int messageCode) {
        if (!isSyncEnabledAsFeature()) return;//not a sync device so don't do any sync

        synchronized (this) {
            if (syncManager != null) {
                if (messageCode == 2 && !isInitialSyncComplete()) {
                    changeListener.onSuccess();
                    return;
                }

                requestGetSyncChanges(changeListener, messageCode);
            } else {
                LLog.w(TAG_SYNC, "Could not sync changes, sync manager is null");
            }
        }
    }

    /**
     * Clearing the list lets the next request send a new message.
     */
    private synchronized void handleSyncChangesSuccess() {
        if (listeners != null) {
            for (GetSyncChangeListener listener : listeners) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
            listeners.clear();
        }
        sendActivityMessage(Constants.SEND_GET_CHANGES_SUCCESS);
    }

    private synchronized void notifySyncChangesFailure(SpiceException error) {
        if (listeners != null) {
            for (GetSyncChangeListener listener : listeners) {
                if (listener != null) {
                    listener.onFailed(error);
                }
            }
            listeners.clear();
        }
        sendActivityMessage(Constants.SEND_GET_CHANGES_FAILED);
    }

    private void handleSyncChangesFailure(SpiceException error) {
        LLog.d("NETWORK", "SyncManager - CHANGE REQUEST FAILED");

        if (error.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException cause = (HttpClientErrorException) error.getCause();
            // A 409 deletes the sync database content before the failure is reported.
            if (cause.getStatusCode().value() == 409) {
                LLog.w("NETWORK", "SyncManager - Last change ID does not exist");
                assetManager.deleteSyncDatabaseContent();
                notifySyncChangesFailure(error);
            } else if (cause.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                // Listeners stay queued while the token is refreshed. The retry sends an empty
                // message, so its arg1 is 0 and not the original messageCode.
                RefreshTokenHandler.getRefreshTokenHandler().tryRefreshToken(new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        notifySyncChangesFailure(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(String accessToken) {
                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_SYNC);
                    }
                });
            } else {
                notifySyncChangesFailure(error);
            }
        } else {
            notifySyncChangesFailure(error);
        }
    }

    private void sendActivityMessage(int responseCode) {
        Message msg = Message.obtain();
        msg.what = responseCode;
        msg.arg1 = Constants.SYNC_CHANGES;
        Utility.sendMessage(messenger, msg);
    }

    /**
     * Listeners removed here are never notified. The next request sends a new message.
     */
    public synchronized void clearChangeListeners() {
        listeners.clear();
    }

    public interface AssetChangeProgressListener {
        public void onAssetChangesProcessed();

        public void onAssetChangesFailed(Exception e);
    }

    /**
     * Unlike requestGetSyncChanges, this skips the login and foreground check and adds no
     * listener.
     */
    private void sendMsgToExecuteSyncChanges(int messageCode) {
        Message msg = Message.obtain();
        msg.what = BackgroundProcessor.MSG_NOTIFICATIONS_SYNC;
        msg.arg1 = messageCode;
        BackgroundHandler.getInstance().getHandler().sendMessage(msg);
    }

    /**
     * Replaces the instance that getSyncManager returns and that callGetSyncChanges uses.
     */
    protected static void setInstance(SyncManager syncManager) {
        SyncManager.syncManager = syncManager;
    }

}
