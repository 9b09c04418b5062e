package com.prinolix.cmx.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.crypto.CryptoUtility;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AssetChange;
import com.prinolix.cmx.android.network.models.AssetChanges;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Asset manager is responsible for managing metadata in the database. It also processes Asset Changes received from the server.
 * This manager is a singleton, which is optimized for single threaded usage.
 */
public class AssetManager implements Runnable {

    /**
     * Interface definition for a state change listener of DatabaseAsset.
     */
    public interface DBStateListener {

        /**
         * Invoked when Database gets out of sync.
         */
        public void onDatabaseOutOfSyncError();

        /**
         * Callback invoked when modified assets get deleted
         *
         * @param oldAssetId Old asset ID of deleted asset
         * @param newAssetId New asset ID asset which is created from the deleted modified one
         */
        public void onModifiedAssetDelete(String oldAssetId, String newAssetId);
    }

    /**
     * Values of the Assets table's syncStatus column.
     */
    public static final int ASSET_NOT_INSYNC = 0; // Asset not in sync i.e. not downloaded
    public static final int ASSET_SYNC_INPROGRESS = 1;
    public static final int ASSET_INSYNC = 2;
    /**
     * Values stored in the Revisions table's status column. Changing a number changes the meaning
     * of rows already stored.
     */
    public static final int REVISION_METADATA_IN_SYNC = 0;
    public static final int REVISION_DOWNLOAD_REQUIRED = 1;
    public static final int REVISION_DOWNLOAD_INPROGRESS = 2;
    public static final int REVISION_DOWNLOAD_FAILED = 3;
    public static final int REVISION_CONTENT_INSYNC = 4;
    public static final int REVISION_UPLOAD_REQUIRED = 5;
    public static final int REVISION_UPLOAD_INPROGRESS = 6;
    public static final int REVISION_UPLOAD_FAILED = 7;
    public static final int REVISION_MODIFIED_LOCALY = 8;
    public static final int REVISION_DELETED_ON_SERVER = 11;
    /**
     * Values of the activeState column. Inactive revisions are activated by
     * activateRevisionsRecords after a change batch.
     */
    public static final int REVISION_STATE_ACTIVE = 1;
    /**
     * "0" is the parent ID of top-level assets. No Assets row has this ID.
     */
    public static final String ROOT_PARENT_PATH_ID = "0";
    public static final String ROOT_PARENT_ASSET_ID = "0";
    public static final int REVISION_STATE_INACTIVE = 0;
    public static final int REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC = 9;
    public static final int REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED = 10;
    /**
     * Values of the Assets table's type column.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_FOLDER = 0;
    public static final int REVISION_CONTENT_INSYNC_ORPHAN = 12;
    public static final int REVISION_MODIFIED_LOCALY_ORPHAN = 13;

    /**
     * Compared case-sensitively with contentEquals in handleAssetChanges.
     */
    public static final String ASSET_CHANGE_TYPE_DELETED = "ASSET_DELETED";
    public static final String ASSET_CHANGE_TYPE_CREATED = "ASSET_CREATED";
    public static final String ASSET_CHANGE_TYPE_MODIFIED = "ASSET_MODIFIED";
    public static final String ASSET_CHANGE_TYPE_MOVED = "ASSET_MOVED";

    // Number of assets added to the database per chunk and number of assets checked for existence per query
    private static int ASSETS_CHUNK_SIZE = 500;
    /**
     * Number of assets checked for existence per query.
     */
    private static int ASSETS_TO_QUERY_SIZE = 5;

    private Thread mDBLayerThread;
    private boolean mThreadRunning;
    private Context context;

    private DBStateListener databaseStateListener = null;

    /**
     * stopped is true before the first start() and again after run() exits; isAlive() reports its
     * inverse.
     */
    private boolean shouldStop = false;
    private boolean stopped = true;
    private static AssetManager instance; // we are using singleton pattern for asset manager
    private boolean isModifiedAssetDeleted = false;

    // these two lists hold FolderContent waiting to be processed in different priorities.
    // mLowPriorityList list contains the FolderContent which is synced in the background
    // mHighPriorityList list contains the remaining FolderContent, which is processed first
    private final ArrayList<FolderContent> mLowPriorityList = new ArrayList<FolderContent>();
    /**
     * Both folder queues and assetChangesQueue are guarded by this object's monitor.
     */
    private final ArrayList<FolderContent> mHighPriorityList = new ArrayList<FolderContent>();

    private final List<AssetChanges> assetChangesQueue = new ArrayList<AssetChanges>();
    private DatabaseUtility dbUtility;
    private SyncManager.AssetChangeProgressListener changeListener = null;

    /**
     * Starts the asset manager thread, or reuses it if it is already running.
     */
    public void start(final Context context, final DBStateListener dbStateListener) {
        // The context, DatabaseUtility and listener are replaced on every call, even when the
        // thread is reused.
        synchronized (this) {
            this.context = context;
            this.dbUtility = new DatabaseUtility(context.getContentResolver());
            this.databaseStateListener = dbStateListener;

            // mThreadRunning and stopped are set before start() so that isAlive() and
            // isProcessing() report true right away.
            if (!isAlive()) {
                LLog.i("ASSET_MANAGER", "start(), new instance created");
                mDBLayerThread = new Thread(this);
                mThreadRunning = true;
                stopped = false;
                mDBLayerThread.start();
            } else {
                LLog.i("ASSET_MANAGER", "start(), reusing asset manager thread");
            }
            // Cleared after the thread check. A stop() still pending on a live thread is thereby
            // cancelled.
            shouldStop = false;
        }
    }

    /**
     * Returns true if asset manager thread is alive.
     */
    public boolean isAlive() {
        if (mDBLayerThread == null) {
            return false;
        }

        return !stopped;
    }

    public Context getContext() {
        return context;
    }

    public void addAssets(final FolderContent folderContent) {
        if (folderContent == null) {
            LLog.w("ASSET_MANAGER", "addAssets() passed folder content is null");
            return;
        }

        synchronized (this) {
            if (folderContent.getSyncInBackground()) {
                mLowPriorityList.add(folderContent);
            } else {
                mHighPriorityList.add(folderContent);
            }
            // When the worker is not waiting, it re-checks the queues under this lock before it
            // waits again, so no notify is needed.
            if (!mThreadRunning) {
                LLog.d("ASSET_MANAGER", "Asset manager notify called");
                notifyAll();
            }
        }
    }

    /**
     * Adds AssetChanges to the Asset Manager, thread will only be notified if it is not running.
     *
     * @param assetChanges Asset changes to be used for processing.
     */
    public void addAssetChanges(final AssetChanges assetChanges, final SyncManager.AssetChangeProgressListener syncListener) {
        // Each call replaces the listener. All batches processed afterwards report to the most
        // recent one.
        this.changeListener = syncListener;
        synchronized (this) {
            this.assetChangesQueue.add(assetChanges);
            if (!mThreadRunning) {
                LLog.d("ASSET_MANAGER", "Asset manager notify called");
                notifyAll();
            }
        }
    }

    /**
     * Checks if both high and low priority FolderContent queues are empty.
     *
     * @return true if both lists are empty, false otherwise.
     */
    private boolean areAssetQueuesEmpty() {
        return (mHighPriorityList.isEmpty() && mLowPriorityList.isEmpty());
    }

    private synchronized void clearQueues() {
        mLowPriorityList.clear();
        mHighPriorityList.clear();
    }

    private FolderContent getNextFolderContentFromHighPriorityList() {
        // Called only from getNextFolderContent, which holds the lock.
        if (mHighPriorityList != null && mHighPriorityList.size() > 0) {
            return mHighPriorityList.remove(0);
        }
        return null;
    }

    private FolderContent getNextFolderContentFromLowPriorityList() {
        if (mLowPriorityList != null && mLowPriorityList.size() > 0) {
            return mLowPriorityList.remove(0);
        }
        return null;
    }

    private synchronized FolderContent getNextFolderContent() {
        // All high-priority content is taken before any low-priority content. Each list is first
        // in, first out.
        return mHighPriorityList.isEmpty() ? getNextFolderContentFromLowPriorityList() : getNextFolderContentFromHighPriorityList();
    }

    /**
     * Notifies that DB is out of sync with serverDB.
     */
    private void invokeOnDatabaseOutOfSyncError() {
        // Listener exceptions are logged and swallowed. Otherwise the surrounding transaction in
        // handleAssetChanges would roll back.
        if (databaseStateListener != null) {
            try {
                databaseStateListener.onDatabaseOutOfSyncError();
            } catch (Exception e) {
                LLog.w("ASSET_MANAGER", "Failed to invoke onDatabaseOutOfSyncError listener", e);
            }
        }
    }

    /**
     * Returns true if modified assets previously get deleted
     */
    public boolean isModifiedAssetDeleted() {
        return isModifiedAssetDeleted;
    }

    public void resetModifiedAssetDeleted() {
        this.isModifiedAssetDeleted = false;
    }

    /**
     * Notifies that asset has been deleted which was modified previously.
     */
    private void invokeOnModifiedAssetDelete(String oldAssetId, String newAssetId) {
        // Set before the listener call, even when no listener is registered. Only
        // resetModifiedAssetDeleted clears it.
        isModifiedAssetDeleted = true;
        if (databaseStateListener != null) {
            try {
                databaseStateListener.onModifiedAssetDelete(oldAssetId, newAssetId);
            } catch (Exception e) {
                LLog.w("ASSET_MANAGER", "Failed to invoke onModifiedAssetDelete listener", e);
            }
        }
    }

    private void processAssetChanges() {
        AssetChanges assetChanges;
        synchronized (this) {
            // Dequeued under the lock but processed outside it, so producers are not blocked
            // during database work.
            assetChanges = assetChangesQueue.isEmpty() ? null : assetChangesQueue.remove(0);
        }
        if (assetChanges != null) {
            handleAssetChanges(assetChanges);
        }
    }

    @Override
    public void run() {
        LLog.i("ASSET_MANAGER", "Asset Manager thread started.");
        mThreadRunning = true;
        while (true) {
            // All queued folder content is drained, high priority first, before a single change
            // batch is processed.
            final FolderContent folderContent = getNextFolderContent();
            if (folderContent != null) {
                // The folder is ASSET_SYNC_INPROGRESS while its chunks are written, and
                // ASSET_INSYNC only after the last chunk.
                getDatabase().updateAssetsStatus(folderContent.getFolderId(), ASSET_SYNC_INPROGRESS);
                // adds the folder content to the database in chunks
                addFolderContent(folderContent, ASSETS_CHUNK_SIZE);
                getDatabase().updateAssetsStatus(folderContent.getFolderId(), ASSET_INSYNC);
                continue;
            }

            processAssetChanges();

            // The empty check and wait() happen under the same lock that producers take to
            // enqueue. An item added after the check therefore always gets its notifyAll.
            synchronized (this) {
                if (assetChangesQueue.isEmpty() && areAssetQueuesEmpty()) {
                    // A stop request is honored only once both folder queues and the change queue
                    // are empty.
                    if (shouldStop) {
                        LLog.i("ASSET_MANAGER", "Exiting Asset Manager thread.");
                        stopped = true;
                        break;
                    } else {
                        // This is the only place mThreadRunning turns false. Producers notify only
                        // then.
                        mThreadRunning = false;
                        LLog.i("ASSET_MANAGER", "Asset Manager thread in wait.");
                        try {
                            // A single wait() with no loop. After waking, the outer loop checks
                            // the queues again, so a wake-up with nothing queued just leads back
                            // here.
                            wait();
                        } catch (InterruptedException e) {
                            LLog.i("ASSET_MANAGER", "Asset Manager thread interrupted.");
                        }
                        mThreadRunning = true;
                        LLog.i("ASSET_MANAGER", "Asset Manager thread resumed.");
                    }
                }
            }
        }
        LLog.i("ASSET_MANAGER", "Thread stopped.");
    }

    public String checkIfAssetExists(final String parentAssetId, final String assetName) {
        // DatabaseUtility takes the name first, then the parent ID.
        return getDatabase().checkIfAssetExists(assetName, parentAssetId);
    }

    /**
     * Inserts an asset into the database as an active revision.
     *
     * @param newAsset The asset to be inserted into the database.
     */
    public void insertAsset(final Asset newAsset, final String parentAssetId) {
        addAsset(newAsset, parentAssetId, REVISION_STATE_ACTIVE, false);
    }

    /**
     * Inserts revision with active state or inactive state.
     *
     * @param changedAsset The asset to be inserted into the database.
     * @param activeState  The state of revission to be inserted into the database.
     */
    public void insertAssetAsNewRevision(Asset changedAsset, boolean activeState) {
        // The asset row is created only when it is absent. That addAsset call already writes a
        // revision with this revId, so the lookup below is expected to find it and skip the second
        // insert.
        if (!checkIfAssetExists(changedAsset.getAssetId())) {
            addAsset(changedAsset, changedAsset.getParentId(), activeState ? REVISION_STATE_ACTIVE : REVISION_STATE_INACTIVE, false);
        }
        Asset existingAsset = getDatabase().retrieveAsset(changedAsset.getAssetId(), Utility.parseLong(changedAsset.getRevId()));
        if (existingAsset != null) {
            LLog.d("ASSET_MANAGER", "addNewRevision - revision already exists: assetId=%s revision=%s", changedAsset.getAssetId(), changedAsset.getRevId());
        } else {
            ContentValues revisionsPart = new ContentValues();
            revisionsPart.put("assetId", changedAsset.getAssetId());
            revisionsPart.put("revisionsId", changedAsset.getRevId());
            revisionsPart.put("size", changedAsset.getSize());
            revisionsPart.put("modifiedWhen", changedAsset.getModifiedWhen());
            revisionsPart.put("createdWhen", changedAsset.getCreatedWhen());
            revisionsPart.put("status", changedAsset.getRevisionStatus());
            revisionsPart.put("activeState", activeState ? REVISION_STATE_ACTIVE : REVISION_STATE_INACTIVE);
            revisionsPart.put("toBeDeleted", 0);

            getDatabase().putInRevisionTable(revisionsPart);
        }
    }

    public void deleteAsset(String assetId) {
        getDatabase().deleteAsset(assetId);
    }

    public void deleteFolder(String assetId) {
        getDatabase().deleteFolder(assetId);
    }

    /**
     * Walks the tree without recursion. Files are deleted as they are found, subfolders are
     * queued, and each folder row is deleted after its children are listed. The HashSet keeps a
     * folder from being queued twice. The processing order among queued folders is unspecified.
     */
    public void deleteAllAssets(final String parentAssetId) {
        Cursor assets;

        Set<String> foldersToDelete = new HashSet<String>();
        foldersToDelete.add(parentAssetId);

        while (foldersToDelete.size() > 0) {
            // Extract folderId in the current context
            String currentFolderId = foldersToDelete.iterator().next();
            foldersToDelete.remove(currentFolderId);

            // Extract children of current folder
            assets = getDatabase().retrieveChildAssets(currentFolderId);
            // A folder whose children cannot be read is skipped, and its own row is kept.
            if (assets == null) {
                LLog.w("ASSET_MANAGER", "Deleting assets failed, no data retrieved for parentAsset=%s", currentFolderId);
                continue;
            }

            assets.moveToFirst();

            // Loop through all assets retrieved in the current context and store all folders marked for deletion
            String assetId;
            boolean markAsFolder = false;
            int type;

            for (int idx = 0; idx < assets.getCount(); idx++) {
                assetId = assets.getString(assets.getColumnIndex("assetId"));
                markAsFolder = false;

                type = assets.getInt(assets.getColumnIndex("type"));
                if (type == TYPE_FOLDER) {
                    markAsFolder = true;
                }

                if (markAsFolder) {
                    foldersToDelete.add(assetId);
                } else {
                    // The downloaded files are removed before the row, because that step reads the
                    // asset's name and revisions.
                    deleteAssetFromBriefcase(assetId, false);
                    LLog.i("ASSET_MANAGER", "Deleting file, assetId=%s", assetId);
                    deleteAsset(assetId);
                }

                assets.moveToNext();
            }

            LLog.i("ASSET_MANAGER", "Deleting folder=%s", currentFolderId);
            deleteFolder(currentFolderId);
            assets.close();
        }
    }

    /**
     * Delete the file from the briefcase and then update or delete the database record.
     *
     * @param assetId       The ID of asset which is being deleted
     * @param revisionId    The revision ID of asset we are deleting
     * @param isBackupAsset Flag specifying if this is backup asset
     * @return <b>true</b> if file is deleted from the file system AND record from the database. Also <b>true</b> if the file doesn't even exist <b>false</b>
     * otherwise.
     */
    public boolean deleteAssetFromBriefcase(final String assetId, final long revisionId, final boolean isBackupAsset) {
        boolean isOrphan = false;
        // Build path to the file
        String downloadAssetName;
        if (isBackupAsset) {
            downloadAssetName = getDatabase().retrieveBackupAssetName(assetId, revisionId);
        } else {
            downloadAssetName = getAssetName(assetId);
            // An empty name means the asset is not in the Assets table, so the name comes from the
            // orphan table instead.
            if (downloadAssetName.isEmpty()) {
                downloadAssetName = getOrphanAssetName(assetId, revisionId);
                isOrphan = true;
            }
        }
        String downloadedPath = Utility.createDownloadedFilePath(assetId, revisionId, downloadAssetName);
        final String revisionFilepath = Utility.getDownloadsPath(context, isBackupAsset) + File.separator + downloadedPath;

        // Verify that file exists
        File briefcaseRevisionFile = new File(revisionFilepath);

        // delete() is tried first, and exists() is checked only when it fails. A file that is
        // already gone still counts as success, so the database state below is updated.
        if (briefcaseRevisionFile.delete()) {
            LLog.i("ASSET_MANAGER", "deleteAssetFromBriefcase - file deleted: %s", briefcaseRevisionFile.getAbsolutePath());
        } else {
            if (briefcaseRevisionFile.exists()) {
                LLog.w("ASSET_MANAGER", "Failed to delete file from briefcase: %s", briefcaseRevisionFile.getAbsolutePath());
                return false;
            } else {
                LLog.w("ASSET_MANAGER", "Deleting of %s failed. File doesn't exists, deleting from the briefcase anyway.", briefcaseRevisionFile.getAbsolutePath());
            }
        }

        if (isOrphan) {
            deleteOrphanAsset(assetId);
        } else {
            // The content is no longer on the device, so an old-content flag on the latest
            // revision is cleared.
            long latestFileRevisionId = getAssetLatestRevision(assetId);

            int assetStatus = getAssetRevisionStatus(assetId, latestFileRevisionId);
            if (REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC == assetStatus || REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED == assetStatus) {
                // Reset the latest revision to metadata only state
                updateRevisionStatus(String.valueOf(latestFileRevisionId), assetId, REVISION_METADATA_IN_SYNC);
            }

            LLog.d("ASSET_MANAGER", "deleteAssetFromBriefcase - deleting assetId=%s revision=%d isBackupAsset=" + isBackupAsset, assetId, revisionId);

            if (isBackupAsset) {
                deleteBackupAsset(assetId, revisionId);
            } else if (assetStatus == REVISION_DELETED_ON_SERVER) {
                deleteAsset(assetId);
            } else {
                // Keep the record, only reset the status of this revision
                updateRevisionStatus(String.valueOf(revisionId), assetId, REVISION_METADATA_IN_SYNC);
            }
        }

        return true;
    }

    /**
     * Rename downloaded file in the Briefcase, so it doesn't have to be downloaded from the server again.
     *
     * @param assetId
     * @param oldRevisionId
     * @param newRevisionId
     * @return true if rename succeed
     */
    public boolean updateAssetInBriefcase(final String assetId, final long oldRevisionId, final long newRevisionId) {
        // Both paths use the current name from the Assets table; only the revision part differs.
        // renameTo returns false when the old file does not exist.
        String assetName = getAssetName(assetId);

        String oldDownloadedPath = Utility.createDownloadedFilePath(assetId, oldRevisionId, assetName);
        final String oldFilePath = Utility.getDownloadsPath(context, false) + File.separator + oldDownloadedPath;
        File oldRevisionFile = new File(oldFilePath);

        String newDownloadedPath = Utility.createDownloadedFilePath(assetId, newRevisionId, assetName);
        final String newFilePath = Utility.getDownloadsPath(context, false) + File.separator + newDownloadedPath;
        final File newRevisionFile = new File(newFilePath);

        // Try to rename to file in the briefcase directory
        boolean renameResult = oldRevisionFile.renameTo(newRevisionFile);
        if (renameResult) {
            LLog.d("ASSET_MANAGER", "updateAssetInBriefcase - asssetId=%s, oldRevision=%d, newRevision=%d: %s", assetId, oldRevisionId, newRevisionId, newRevisionFile.getAbsolutePath());
        } else {
            LLog.w("ASSET_MANAGER", "updateAssetInBriefcase - failed to rename - asssetId=%s, oldRevision=%d, newRevision=%d: %s", assetId, oldRevisionId, newRevisionId, newRevisionFile.getAbsolutePath());
        }

        return renameResult;
    }

    /**
     * Deletes all downloaded file revisions from the briefcase.
     *
     * @param assetId       The id of the asset whose revisions to be deleted from the briefcase.
     * @param isBackupAsset Flag specifying if this is backup asset
     * @return Whether the operation was successful.
     */
    public boolean deleteAssetFromBriefcase(final String assetId, final boolean isBackupAsset) {
        // Repeats until no revision with REVISION_CONTENT_INSYNC remains. Each pass relies on the
        // call below changing that revision's status or removing its rows; otherwise the same
        // revision comes back. The first failure returns false, and revisions already deleted stay
        // deleted.
        Asset asset;
        do {
            // Delete all downloaded revisions of the file
            asset = getLatestRevisionWithStatus(assetId, AssetManager.REVISION_CONTENT_INSYNC);

            if (asset != null) {
                Long assetRevision = Utility.parseLong(asset.getRevId());
                if (assetRevision == null) {
                    LLog.w("ASSET_MANAGER", "Asset revision can't be found, assetId=%s revId=%d", assetId, asset.getRevId());
                    return false;
                }

                if (!deleteAssetFromBriefcase(assetId, assetRevision, isBackupAsset)) {
                    LLog.w("ASSET_MANAGER", "Failed to delete from tge briefcase, assetId=%s revId=%d", assetId, asset.getRevId());
                    return false;
                }
            }
        } while (asset != null);

        return true;
    }

    public Asset createNewAsset(final String assetName, final String parentAssetCode, final String assetTypeFile) {
        Asset asset = new Asset();
        asset.setName(assetName);
        asset.setRevId("1");
        // With an empty parent code, parentId stays unset on the returned asset. addAsset still
        // stores parentAssetCode as it was passed.
        if (!TextUtils.isEmpty(parentAssetCode)) {
            asset.setParentId(parentAssetCode);
        }
        String currentISODate = DateUtility.getCurrentDateInIsoFormat();
        asset.setCreatedWhen(currentISODate);
        asset.setModifiedWhen(currentISODate);

        asset.setMetadataSignatureType("SHA1");

        // The signature is a SHA1 over name + modifiedWhen + createdWhen, where both times are the
        // same ISO string.
        String signableMetadata = asset.getName() + asset.getModifiedWhen();
        signableMetadata += asset.getCreatedWhen();

        String signature = CryptoUtility.calculateBlockHashAsString(signableMetadata.getBytes(), "SHA1");
        asset.setMetadataSignature(signature);
        asset.setAssetId(String.valueOf(System.currentTimeMillis()));
        asset.setType(assetTypeFile);
        asset.setContentSignatureType("SHA1");
        asset.setRevisionStatus(REVISION_UPLOAD_REQUIRED);

        // Retry with a new time based asset ID while the ID is already taken
        int tries = 50;
        boolean addAsset = false;
        while (tries-- > 0) {
            addAsset = addAsset(asset, parentAssetCode, AssetManager.REVISION_STATE_ACTIVE, false);
            if (addAsset) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            asset.setAssetId(String.valueOf(System.currentTimeMillis()));
        }
        if (addAsset) {
            // Case-sensitive, as in addAsset. New folders are marked ASSET_INSYNC at once, while
            // new files stay ASSET_NOT_INSYNC.
            if (asset.getType().equals("FOLDER")) {
                updateAssetsStatus(asset.getAssetId(), AssetManager.ASSET_INSYNC);
            }
            return asset;
        } else {
            LLog.w("ASSET_MANAGER", "Asset not added");
            return null;
        }
    }

    public boolean isProcessing() {
        synchronized (this) {
            return mThreadRunning;
        }
    }

    /**
     * STOP THREAD ONCE ALL PENDING LISTS ARE EMPTY.
     */
    public void stop() {
        // This does not interrupt the worker. It exits only after every queue is empty, and a
        // start() before then keeps it running.
        LLog.i("ASSET_MANAGER", "Asset manager stop called.");
        synchronized (this) {
            shouldStop = true;
            if (!mThreadRunning) {
                notifyAll();
            }
        }
    }

    /**
     * Replaces the asset ID in the assets table.
     *
     * @param oldAssetId
     * @param newAssetId
     */
    public void updateAssetId(String oldAssetId, String newAssetId) {
        getDatabase().update(oldAssetId, newAssetId, "assetId", LynxContentProvider.CONTENT_URI_ASSETS);
    }

    /**
     * Replaces the asset ID in the asset revision table.
     *
     * @param oldAssetId
     * @param newAssetId
     */
    public void updateRevisionsAssetId(String oldAssetId, String newAssetId) {
        getDatabase().update(oldAssetId, newAssetId, "assetId", LynxContentProvider.CONTENT_URI_REVISIONS);
    }

    /**
     * Updates the revision sync status of the given asset with specified asset ID and revision ID
     *
     * @param revId   Revision ID of updated asset passed as string
     * @param assetId Asset ID of updated asset passed as string
     * @param status  Value indicating new sync status of asset, use integer constants specified in this class
     */
    public void updateRevisionStatus(final String revId, String assetId, int status) {
        getDatabase().updateRevisionStatus(revId, assetId, status);
    }

    /**
     * Updates the in sync status of the given asset.
     *
     * @param assetId Asset id of the asset to be updated.
     */
    public void updateAssetsStatus(final String assetId, int status) {
        getDatabase().updateAssetsStatus(assetId, status);
    }

    public void updateContentSignature(final String assetId, final String contentSignature) {
        getDatabase().updateAssetsContentSignature(assetId, contentSignature);
    }

    /**
     * Gets asset status in Assets table
     *
     * @param assetId Asset ID to read status from
     * @return Value of asset status
     */
    public int getAssetStatus(final String assetId) {
        return getDatabase().retrieveAssetsStatus(assetId);
    }

    /**
     * Gets asset status in revisions table
     *
     * @param assetId  Asset ID to read status from
     * @param revision Revision to read status from
     * @return Value of asset status
     */
    public int getAssetRevisionStatus(final String assetId, final long revision) {
        return getDatabase().retrieveRevisionsStatus(assetId, revision);
    }

    /**
     * Gets value indicating if asset has any revision with status modified
     *
     * @param assetId Asset ID to read status from
     * @return Number of revisions with status modified
     */
    private int getIsAnyRevisionSyncedModified(final String assetId) {
        return getDatabase().countAssetsWithStatus(assetId, REVISION_MODIFIED_LOCALY);
    }

    /**
     * Gets the size of revision asset.
     *
     * @param assetId The asset id for which to retrieve the size.
     */
    public long getAssetRevisionSize(final String assetId, long revisionId) {
        return getDatabase().retrieveAssetRevisionSize(assetId, revisionId);
    }

    /**
     * Returns the latest revision of the specific asset, can be used for checking whether asset exist in database or not.
     *
     * @param assetId Asset ID to get latest revision of
     * @return Latest revision of the asset or <b>-1</b> if not found
     */
    public long getAssetLatestRevision(String assetId) {
        // Returns -1 when no revision is stored. The change handlers branch on that value.
        return getDatabase().retrieveAssetLatestRevision(assetId);
    }

    /**
     * Get assets with the given revision sync status.
     *
     * @return null if there are no results else, a list of assets with the specified status.
     */

    public Asset[] getAssetsWithStatus(int status) {
        return getDatabase().retrieveAssetsWithRevisionStatus(status);
    }

    public Cursor getFoldersNotInSync() {
        return getDatabase().retrieveFolderAssetsNotInSync();
    }

    /**
     * Get the most recent asset entry order by revision for the given asset with status <code>status</code>.
     *
     * @return an asset or null if there are no results.
     */
    public Asset getLatestRevisionWithStatus(String assetId, int status) {
        return getDatabase().retrieveLastRevisionWithStatus(assetId, status);
    }

    /**
     * Gets the number of rows in the database for the Assets table.
     */
    public int getNumberOfAssets() {
        return getDatabase().retrieveNumberOfRows(LynxContentProvider.CONTENT_URI_ASSETS);
    }

    /**
     * Returns asset name as a string.
     *
     * @param assetId Asset ID to retrieve name for
     * @return Name of the asset if found, otherwise empty string is returned
     */
    public String getAssetName(String assetId) {
        return getDatabase().retrieveAssetName(assetId);
    }

    /**
     * Returns orphan asset name as a string.
     *
     * @param assetId Asset ID to retrieve name for
     * @return Name of the orphan asset
     */
    public String getOrphanAssetName(String assetId, long revisionId) {
        return getDatabase().retrieveOrphanAssetName(assetId, Long.toString(revisionId));
    }

    /**
     * Returns parent asset ID as a string
     *
     * @param assetId Asset ID to retrieve parent for
     * @return ID of the parent asset
     */
    public String getParentAssetId(String assetId) {
        return getDatabase().retrieveAssetsParentId(assetId);
    }

    /**
     * Retrieve asset name from backup asset database table
     *
     * @param assetId  Asset ID to read name from
     * @param revision Revision to read name from
     * @return Name of the backup asset
     */

    public String getBackupAssetName(final String assetId, final long revision) {
        return getDatabase().retrieveBackupAssetName(assetId, revision);
    }

    /**
     * Deletes all the data in tables Revisions, Assets, BackupAssets and OrphanAssets.
     */
    public void deleteDatabaseContent() {
        LLog.i("ASSET_MANAGER", "Deleting Entire Database");
        // Revisions are cleared before the Assets rows they refer to.
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_REVISIONS);
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_ASSETS);
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_BACKUP_ASSETS);
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_ORPHAN_ASSETS);
    }

    /**
     * Deletes all the data in tables Assets and Revisions.
     */
    public void deleteSyncDatabaseContent() {
        LLog.i("ASSET_MANAGER", "Deleting Sync Database");
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_REVISIONS);
        getDatabase().deleteTableContent(LynxContentProvider.CONTENT_URI_ASSETS);
    }

    /**
     * Deletes database and briefcase when Database (DB) is out of sync.
     */
    private void deleteDBOnOutOfSync(final String brefcasePath) {
        LLog.e("ASSET_MANAGER", "Out of Sync Detected - Deleting DATABASE");
        getDatabase().deleteDBOnOutOfSync(brefcasePath);
    }

    /**
     * Deletes the database and downloaded files when the sync feature is disabled.
     *
     * @param excludedFilesPath
     */
    public void deleteDBOnSyncFeatureDisabled(final String excludedFilesPath) {
        LLog.e("ASSET_MANAGER", "Sync Feature Disabled - Deleting DATABASE");
        getDatabase().deleteDBOnSyncFeatureDisabled(excludedFilesPath);
    }

    /**
     * Method to check if an asset exists in the Assets table based on it's Asset ID.
     *
     * @param assetId The asset id to check for.
     * @return <code>true</code> if the asset exists, <code>false</code> otherwise.
     */
    public boolean checkIfAssetExists(String assetId) {
        return getDatabase().checkIfExists("assetId", assetId, LynxContentProvider.CONTENT_URI_ASSETS);
    }

    /**
     * Adds the top level assets returned by the API to database immediately and synchronously.
     *
     * @param assetList The content of the root folder.
     */
    public void addTopLevelAssets(final FolderContent assetList) {
        // Runs on the caller's thread. Assets that already exist are skipped by addAsset, and a
        // null list adds nothing.
        Asset[] topLevelAssets = assetList.getFolderContents();
        if (topLevelAssets != null) {
            for (int idx = 0; idx < topLevelAssets.length; idx++) {
                addAsset(topLevelAssets[idx], ROOT_PARENT_PATH_ID, REVISION_STATE_ACTIVE, false);
            }
        }
    }

    /**
     * Get the asset given an asset_id and a revision.
     *
     * @return an asset object or null if asset could not be found.
     */
    public Asset getAsset(String assetId, long revision) {
        return getDatabase().retrieveAsset(assetId, revision);
    }

    /**
     * Get the path of the parent folders of the given assetId, without the name of the asset itself.
     *
     * @param assetId The asset to construct the path for.
     * @return The path that leads to the asset, if the asset is not found, the method will return an empty string.
     */
    public String constructPathToAsset(String assetId) {
        return constructPathToAsset(assetId, false);
    }

    //TODO : Optimize this method to reduce number of IO operations

    /**
     * Get the pathToAsset for the given assetId recursively.
     *
     * @param assetId         The asset to construct the path for.
     * @param includeItemName If set to <code>true</code> then the name of the given item will also be included in the path. <code>false</code> if current item should be
     *                        excluded.
     * @return The path that leads directly to the asset, if the asset is not found, the method will return an empty string.
     */
    private String constructPathToAsset(String assetId, boolean includeItemName) {
        // Builds the path from the root down, with one query per level. Example: for C in B in A,
        // with A under the root, the result is "A/B/". If an ancestor cannot be found, the path
        // starts below it.
        ObjectPair parentAsset = getDatabase().retrieveAssetsParentIdWithName(assetId);
        if (parentAsset == null) {
            return "";
        }
        String parentAssetId = (String) parentAsset.getObj1();
        String pathToAsset = "";

        // The root "0" has no row of its own, so recursion stops here.
        if (!ROOT_PARENT_ASSET_ID.equals(parentAssetId)) {
            pathToAsset = constructPathToAsset(parentAssetId, true);
        }
        if (includeItemName) {
            pathToAsset += parentAsset.getObj2() + "/";
        }
        return pathToAsset;
    }

    /**
     * Adds folder content to the database for the specified asset ID using chunk size.
     *
     * @param assetList The content of the folder.
     */
    private void addFolderContent(FolderContent assetList, int chunkSize) {
        Asset[] assets = assetList.getFolderContents();

        // When nothing to add from server api, just return
        if (assets == null) {
            LLog.i("ASSET_MANAGER", "addFolderContent, nothing to add assets=null");
            return;
        }

        // Add data directly when less items than chunker don't use the overhead of copying arrays unnecessarily
        if (assets.length <= chunkSize) {
            addFolderContent(assets, assetList.getFolderId());
        } else {

            List<Asset> assetsList = Arrays.asList(assets);
            List<List<Asset>> chunkedList = new ArrayList<List<Asset>>();
            for (int start = 0; start < assetsList.size(); start += chunkSize) {
                chunkedList.add(assetsList.subList(start, Math.min(assetsList.size(), start + chunkSize)));
            }

            for (List<Asset> chunk : chunkedList) {
                addFolderContent(chunk.toArray(new Asset[chunk.size()]), assetList.getFolderId());
            }
        }
    }

    private void addFolderContent(Asset[] assets, final String folderId) {
        LLog.i("ASSET_MANAGER", "Adding folder content %s assets=%d", folderId, assets.length);
        // One revision row per asset, inserted whether the asset row below is inserted or updated.
        ContentValues[] contentRevisionValues = new ContentValues[assets.length];
        ContentValues contentAssetValues;
        int index = 0;

        List<ContentValues> toInsertAssets = new ArrayList<ContentValues>();
        List<ContentValues> toUpdateAssets = new ArrayList<ContentValues>();

        List<ContentValues> queryList = new ArrayList<ContentValues>();

        for (int idx = 0; idx < assets.length; idx++) {
            Asset asset = assets[idx];
            contentAssetValues = DatabaseUtility.createAssetsTableValues(asset, folderId);

            // Collect ASSETS_TO_QUERY_SIZE values before checking them against the database in one query
            if (queryList.size() < ASSETS_TO_QUERY_SIZE - 1) {
                queryList.add(contentAssetValues);
            } else {
                queryList.add(contentAssetValues);
                checkIfAssetExists(queryList, toInsertAssets, toUpdateAssets);
                queryList.clear();
            }

            contentRevisionValues[index++] = DatabaseUtility.createRevisionsTableValues(asset);
        }

        // Check the remaining assets and handle them appropriately
        if (queryList.size() > 0) {
            checkIfAssetExists(queryList, toInsertAssets, toUpdateAssets);
            queryList.clear();
        }

        handleAssetsInsertOrUpdate(contentRevisionValues, toInsertAssets, toUpdateAssets);
    }

    private void checkIfAssetExists(List<ContentValues> queryList, List<ContentValues> toInsertAssets, List<ContentValues> toUpdateAssets) {
        Set<String> existingAssets = getDatabase().checkIfAssetsExists(queryList);

        // Shortcuts for "none exist" and "all exist". Otherwise each asset is sorted into one list
        // by its assetId.
        if (existingAssets.size() == 0) {
            toInsertAssets.addAll(queryList);
        } else if (existingAssets.size() == queryList.size()) {
            toUpdateAssets.addAll(queryList);
        } else {
            for (int i = 0; i < queryList.size(); i++) {
                ContentValues assetValue = queryList.get(i);
                if (existingAssets.contains(assetValue.getAsString("assetId"))) {
                    toUpdateAssets.add(assetValue);
                } else {
                    toInsertAssets.add(assetValue);
                }
            }
        }
    }

    private void handleAssetsInsertOrUpdate(ContentValues[] insertRevision, List<ContentValues> toInsertAssets, List<ContentValues> toUpdateAssets) {

        long inserTime = 0;
        // Asset rows are inserted and updated before their revision rows are inserted.
        if (toInsertAssets.size() > 0) {

            long startTime = System.currentTimeMillis();

            ContentValues[] toInsertAssetsValues = toInsertAssets.toArray(new ContentValues[toInsertAssets.size()]);
            getDatabase().bulkInsert(LynxContentProvider.CONTENT_URI_ASSETS, toInsertAssetsValues);
            inserTime = System.currentTimeMillis() - startTime;
        }

        LLog.d("ASSET_MANAGER", "addFolderContent inserTime=%d", inserTime);

        if (toUpdateAssets.size() > 0) {
            LLog.i("ASSET_MANAGER", "addFolderContent for update=%d", toUpdateAssets.size());

            // Existing assets are updated one statement at a time, matched by assetId.
            for (ContentValues contentValues : toUpdateAssets) {
                String where = "assetId=?";
                getDatabase().update(LynxContentProvider.CONTENT_URI_ASSETS, contentValues, where,
                        new String[]{contentValues.getAsString("assetId")});
            }
        }

        getDatabase().bulkInsert(LynxContentProvider.CONTENT_URI_REVISIONS, insertRevision);
    }

    /**
     * This method adds an asset to the database. If you want to add a list of objects use the addFolderContent method, which is optimized for mass data insertion.
     *
     * @param asset         The asset to add.
     * @param parentAssetId The parentAssetId of asset.
     * @param activeState   Active state of the inserted revision
     * @param removeOldDB   If <code>true</code> and the asset is a folder, its old revisions are marked to be deleted
     * @return <b>true</b> if it passed
     */
    private boolean addAsset(final Asset asset, final String parentAssetId, int activeState, boolean removeOldDB) {
        // Returns false for a null asset or a null type. Callers such as createNewAsset treat
        // false as "retry" or "not added".
        if (asset == null || asset.getType() == null) {
            return false;
        }

        // Only active inserts are refused for an existing asset. An inactive revision goes ahead,
        // and the asset row is passed to putInAssetTable again.
        if (checkIfAssetExists(asset.getAssetId()) && activeState == REVISION_STATE_ACTIVE) {
            LLog.d("ASSET_MANAGER", "ASSET exists in database %s AS = " + activeState, asset.getAssetId());
            return false;
        }

        LLog.d("ASSET_MANAGER", "Adding asset %s AS = " + activeState, asset.getAssetId());
        ContentValues assetToBeInserted = new ContentValues();
        assetToBeInserted.put("assetId", asset.getAssetId());
        assetToBeInserted.put("parentAssetId", parentAssetId);

        // Check type, if asset is not a folder it is a file
        if (asset.getType().contentEquals("FOLDER")) {
            assetToBeInserted.put("type", TYPE_FOLDER);
        } else {
            assetToBeInserted.put("type", TYPE_FILE);
        }
        assetToBeInserted.put("name", asset.getName());
        assetToBeInserted.put("contentSignatureType", asset.getContentSignatureType());
        assetToBeInserted.put("contentSignature", asset.getContentSignature());
        assetToBeInserted.put("metadataSignatureType", asset.getMetadataSignatureType());
        assetToBeInserted.put("metadataSignature", asset.getMetadataSignature());
        // Every write through here resets the asset's syncStatus to ASSET_NOT_INSYNC.
        assetToBeInserted.put("syncStatus", ASSET_NOT_INSYNC);

        getDatabase().putInAssetTable(assetToBeInserted, asset.getAssetId());

        //Revision table
        ContentValues revisionsPart = new ContentValues();
        revisionsPart.put("assetId", asset.getAssetId());
        revisionsPart.put("revisionsId", asset.getRevId());
        revisionsPart.put("size", asset.getSize());
        revisionsPart.put("modifiedWhen", asset.getModifiedWhen());
        revisionsPart.put("createdWhen", asset.getCreatedWhen());
        revisionsPart.put("status", asset.getRevisionStatus());
        revisionsPart.put("activeState", activeState);
        revisionsPart.put("toBeDeleted", 0);

        // For folders, revision "1" is marked toBeDeleted before the new revision is inserted.
        // deleteMarkedRevisions removes it only after the change batch commits.
        if (asset.getType().contentEquals("FOLDER") && removeOldDB) {
            getDatabase().markAssetRevisionAsToBeDelete(asset.getAssetId(), "1");
        }

        getDatabase().putInRevisionTable(revisionsPart);
        return true;
    }

    /**
     * Handles changes of type asset created, modified, deleted etc.
     *
     * @param assetChanges Object containing a list of changes
     */
    private void handleAssetChanges(AssetChanges assetChanges) {
        AssetChange[] assetChangesList = assetChanges.getEntries();

        if (assetChangesList != null) {
            // An empty batch still advances the stored change ID and reports success.
            if (assetChangesList.length == 0) {
                SyncManager.persistChangeId(assetChanges.getLastChangeId());
            } else {
                boolean outOfSync = false;
                Exception failure = null;
                String currentChangeId = null;
                LLog.i("ASSET_MANAGER", "Started processing getChanges response, lastChangeId = %s", assetChanges.getLastChangeId());
                LynxContext applicationContext = (LynxContext) getContext().getApplicationContext();

                SQLiteDatabase db = applicationContext.getDatabaseHelper().getWritableDatabase();
                // One database transaction covers the whole batch. An exception rolls it back and
                // reports onAssetChangesFailed. File deletes and renames done by the handlers are
                // not part of the transaction and stay done after a rollback.
                db.beginTransaction();
                try {
                    for (int idx = 0; idx < assetChangesList.length; idx++) {
                        if (validateAsset(assetChangesList[idx])) {
                            if (assetChangesList[idx].getChangeType().contentEquals(ASSET_CHANGE_TYPE_CREATED)) {
                                processAssetChangesCreated(assetChangesList[idx]);
                            } else if (assetChangesList[idx].getChangeType().contentEquals(ASSET_CHANGE_TYPE_DELETED)) {
                                processAssetChangeDeleted(assetChangesList[idx]);
                            } else if (assetChangesList[idx].getChangeType().contentEquals(ASSET_CHANGE_TYPE_MODIFIED)) {
                                processAssetChangeModified(assetChangesList[idx]);
                            } else if (assetChangesList[idx].getChangeType().contentEquals(ASSET_CHANGE_TYPE_MOVED)) {
                                processAssetChangeMoved(assetChangesList[idx]);
                            } else {
                                LLog.w("ASSET_MANAGER", "Unsupported change type: %s", assetChangesList[idx].getChangeType());
                            }

                            // After every valid change, its parent is set to ASSET_INSYNC unless
                            // the parent is the root.
                            if (!ROOT_PARENT_ASSET_ID.equals(assetChangesList[idx].getAsset().getParentId())) {
                                getDatabase().updateAssetsStatus(assetChangesList[idx].getAsset().getParentId(), ASSET_INSYNC);
                            }

                            // Update the change id only when it's valid
                            currentChangeId = assetChangesList[idx].getChangeId();
                        } else {
                            // One invalid change stops the batch. Entries after it are not
                            // processed.
                            LLog.e("ASSET_MANAGER", "Database is out of sync.");
                            outOfSync = true;
                            break;
                        }
                    }

                    // When out of sync, the pending folder queues are cleared and the database and
                    // briefcase are deleted. The listener is then told, and the batch's last
                    // change ID is not persisted. The transaction is still marked successful
                    // afterwards.
                    if (outOfSync) {
                        clearQueues();
                        // calculate full path to the briefcase directory
                        String downloadsSyncPath = Utility.getDownloadsSyncPath(applicationContext) + File.separator;
                        deleteDBOnOutOfSync(downloadsSyncPath);
                        invokeOnDatabaseOutOfSyncError();
                    } else {
                        SyncManager.persistChangeId(assetChanges.getLastChangeId());
                    }

                    // Reached on both the normal and the out-of-sync path, so only an exception
                    // causes a rollback.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    LLog.d("ASSET_MANAGER", "Exception occured during processing getChanges response. Last change entry processed = " + currentChangeId);
                    failure = e;
                } finally {
                    db.endTransaction();
                    // Logs completion only when the last entry handled carries the batch's last
                    // change ID.
                    if (assetChanges.getLastChangeId().equals(currentChangeId)) {
                        LLog.i("ASSET_MANAGER", "Done processing getChanges response. Last change entry processed = " + currentChangeId);
                    }
                }

                if (failure != null) { // rolled back: nothing to activate, and the listener is told it failed
                    if (changeListener != null) {
                        changeListener.onAssetChangesFailed(failure);
                    }
                    return;
                }

                // Revisions written as inactive during the batch become active, and marked
                // revisions are removed, only after the transaction ends without an exception.
                // This also happens after the out-of-sync path.
                getDatabase().activateRevisionsRecords();
                getDatabase().deleteMarkedRevisions();
            }

            if (changeListener != null) {
                changeListener.onAssetChangesProcessed();
            }
        } else {
            // With null entries, nothing is persisted and no listener is called.
            LLog.w("ASSET_MANAGER", "handleAssetChanges: changes received with changeEntries = null");
        }
    }

    /**
     * Method for validating assets.
     *
     * @param change
     * @return true if asset is valid else false
     */
    private boolean validateAsset(AssetChange change) {
        Asset currentAsset = change.getAsset();
        if (currentAsset != null) {
            String parentId = currentAsset.getParentId();
            // A change whose parent is the root "0" always passes, even with a null type. Any
            // other parent must be non-null and already in the Assets table, and the type must be
            // non-null.
            if ((parentId == null || !checkIfAssetExists(parentId) || currentAsset.getType() == null) && !ROOT_PARENT_PATH_ID.equals(parentId)) {
                LLog.w("ASSET_MANAGER", "Failed to validate changed asset parentId=%s type=%s", parentId, currentAsset.getType());
                return false;
            }
        } else {
            LLog.w("ASSET_MANAGER", "Failed to validate changed asset, asset=null");
            return false;
        }
        return true;
    }

    /**
     * Method for checking old revision.
     *
     * @param change
     * @return status of changed asset.
     */
    private int checkAssetOldRevision(Asset change) {
        // Returns the change's own status unless some revision's content is on the device. If any
        // revision is REVISION_CONTENT_INSYNC and none is REVISION_MODIFIED_LOCALY, the result is
        // REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC. If any revision is modified locally, the result
        // is the _MODIFIED variant.
        int changedAssetStatus = change.getRevisionStatus();

        boolean isAnySyncedRevision = getDatabase().countAssetsWithStatus(change.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC) > 0;
        boolean isAnyModifiedRevision = getIsAnyRevisionSyncedModified(change.getAssetId()) > 0;

        if (isAnySyncedRevision || isAnyModifiedRevision) {
            // The new revision keeps the information that an older revision's content is on the device
            long existingAssetLatestRevision = getAssetLatestRevision(change.getAssetId());
            Asset oldRevisionAsset = getAsset(change.getAssetId(), existingAssetLatestRevision);
            // Only the newest revision carries the old-content flag. Example: if the latest
            // revision 4 has status 9 and revision 5 arrives, revision 4 is reset to 0 and
            // revision 5 gets 9. Status 10 is not reset here.
            if (oldRevisionAsset.getRevisionStatus() == AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC) {
                // Reset the previous latest revision to metadata only state
                updateRevisionStatus(String.valueOf(existingAssetLatestRevision), change.getAssetId(), AssetManager.REVISION_METADATA_IN_SYNC);
            }
            changedAssetStatus = isAnySyncedRevision && !isAnyModifiedRevision ? AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC : AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED;
        }

        return changedAssetStatus;
    }

    /**
     * Handles the case when modified asset is deleted.
     *
     * @param oldAssetId The old asset ID of the deleted modified asset
     */
    private void onAssetChangeDeletedModified(String oldAssetId) {
        // Keeps a locally modified file that the server deleted by moving it to a new asset ID.
        // Steps run in this order: mark the revision REVISION_DELETED_ON_SERVER, rewrite the ID in
        // both tables, rename the file, then notify. If the rename fails it is only logged, and
        // the rows keep the new ID.
        Asset modifiedRevisionAsset = getLatestRevisionWithStatus(oldAssetId, AssetManager.REVISION_MODIFIED_LOCALY);
        if (modifiedRevisionAsset != null) {
            // Mark file as deleted on server, but still keep locally changed content
            updateRevisionStatus(modifiedRevisionAsset.getRevId(), oldAssetId, REVISION_DELETED_ON_SERVER);

            // Create a new assetId, so modified file can be still available as a 'copy'
            String oldAssetCode = modifiedRevisionAsset.getAssetId();

            // Subtracts 5 * 60 * 60 * 1000 = 18,000,000 ms from the current time before building
            // the new ID.
            long currentTimeStamp = System.currentTimeMillis() - 5 * 60 * 60 * 1000;
            // The new ID is the shifted timestamp without its last two digits, followed by the
            // last two characters of the old ID. Example: 1700000000000 - 18000000 =
            // 1699982000000, and an old ID ending in "57" gives "1699982000057". The old ID must
            // have at least two characters or substring throws.
            String newAssetCode = String.valueOf(currentTimeStamp).substring(0, String.valueOf(currentTimeStamp).length() - 2) + oldAssetCode.substring(oldAssetCode.length() - 2);

            // Update records with new assetId handle both tables
            updateAssetId(modifiedRevisionAsset.getAssetId(), newAssetCode);
            updateRevisionsAssetId(modifiedRevisionAsset.getAssetId(), newAssetCode);

            // Long.parseLong throws NumberFormatException on a non-numeric revId.
            // handleAssetChanges catches it and rolls back the batch.
            long rev = Long.parseLong(modifiedRevisionAsset.getRevId());

            String oldRevisionFilePath = Utility.getDownloadsPath(getContext(), false) + File.separator + Utility.createDownloadedFilePath(oldAssetCode, rev, modifiedRevisionAsset.getName());
            String newRevisionFilePath = Utility.getDownloadsPath(getContext(), false) + File.separator + Utility.createDownloadedFilePath(newAssetCode, rev, modifiedRevisionAsset.getName());

            File oldRevisionFile = new File(oldRevisionFilePath);
            File newRevisionFile = new File(newRevisionFilePath);

            LLog.d("ASSET_MANAGER", "Renaming file %s to %s", oldRevisionFilePath, newRevisionFilePath);
            // Rename modified file and keep it as a copy in the briefcase
            if (oldRevisionFile.renameTo(newRevisionFile) == false) {
                LLog.w("ASSET_MANAGER", "Renaming of %s to %s failed.", oldRevisionFilePath, newRevisionFilePath);
            }

            invokeOnModifiedAssetDelete(oldAssetId, newAssetCode);
        }
    }

    /**
     * Method used for processing asset changes created.
     *
     * @param change
     */
    private void processAssetChangesCreated(AssetChange change) {
        Asset changedAsset = change.getAsset();
        LLog.i("ASSET_MANAGER", "ASSET_CREATED assetId=%s parentId=%s", changedAsset.getAssetId(), changedAsset.getParentId());

        String parentId = change.getAsset().getParentId();
        changedAsset.setRevisionStatus(checkAssetOldRevision(changedAsset));

        //Check if the current asset with the revision number exists in the database- If record exists skip the create event
        Asset existingAsset = getAsset(changedAsset.getAssetId(), Utility.parseLong(changedAsset.getRevId()));
        // Skips the change when this exact revision is already stored. Long.parseLong below throws
        // on a non-numeric revId.
        if (existingAsset == null) {
            long asssetRevisionId = Long.parseLong(changedAsset.getRevId());
            long existingAssetLatestRevision = getAssetLatestRevision(changedAsset.getAssetId());
            // Both of the first two branches insert an inactive revision, and they create the
            // asset row only when it is absent. A lower revision than the stored latest goes
            // through addAsset instead, which marks folder revision "1" for deletion.
            if (existingAssetLatestRevision > -1 && (asssetRevisionId > existingAssetLatestRevision)) {
                // If there already exists a record of asset but with lower revisionId insert as a new revision
                insertAssetAsNewRevision(changedAsset, false);
            } else if (existingAssetLatestRevision == -1) {
                // No revision of the asset exists yet
                insertAssetAsNewRevision(changedAsset, false);
            } else {
                // Add asset as an inactive revision
                addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
            }
            if ("FOLDER".equalsIgnoreCase(changedAsset.getType())) {
                updateAssetsStatus(changedAsset.getAssetId(), AssetManager.ASSET_INSYNC);
            }
        }
    }

    /**
     * Method used for processing asset change deleted.
     *
     * @param change
     */
    private void processAssetChangeDeleted(AssetChange change) {
        boolean isAnyModifiedRevision;
        Asset changedAsset = change.getAsset();
        LLog.i("ASSET_MANAGER", "ASSET_DELETED assetId=%s parentId=%s", changedAsset.getAssetId(), changedAsset.getParentId());

        isAnyModifiedRevision = getIsAnyRevisionSyncedModified(changedAsset.getAssetId()) > 0;
        // Files with a locally modified revision are kept as a copy under a new ID instead of
        // being deleted.
        if (!isAnyModifiedRevision) {
            // Delete the corresponding dbFile
            if (changedAsset.getType().contentEquals("FOLDER")) {
                deleteAllAssets(changedAsset.getAssetId());
            } else {
                deleteAssetFromBriefcase(changedAsset.getAssetId(), false);
                deleteAsset(changedAsset.getAssetId());
            }
        } else {
            onAssetChangeDeletedModified(changedAsset.getAssetId());
        }
    }

    /**
     * Method used for processing asset change modified.
     *
     * @param change
     */
    private void processAssetChangeModified(AssetChange change) {
        Asset changedAsset = change.getAsset();
        LLog.i("ASSET_MANAGER", "ASSET_MODIFIED assetId=%s parentId=%s", changedAsset.getAssetId(), changedAsset.getParentId());

        String parentId = change.getAsset().getParentId();
        if (change.getAsset().getType().contentEquals("FOLDER")) {
            // Updating folder data
            addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
        } else {
            long existingAssetLatestRevision = getAssetLatestRevision(changedAsset.getAssetId());

            // Asset which was changed does not exist in our tables yet
            Asset existingAssetRevision = getAsset(changedAsset.getAssetId(), existingAssetLatestRevision);
            if (existingAssetRevision == null) {
                // For an asset not yet known, the change ID is persisted at once, before the
                // batch's transaction ends.
                addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
                SyncManager.persistChangeId(change.getChangeId());
                return;
            }

            // This runs before the revision comparison below. Its reset of the previous latest
            // revision therefore happens even when the change is then ignored.
            changedAsset.setRevisionStatus(checkAssetOldRevision(changedAsset));

            long existingAssetRevisionId = Utility.parseLong(existingAssetRevision.getRevId());
            long changedAssetRevisionId = Utility.parseLong(changedAsset.getRevId());
            // A change with an equal or lower revision number than the stored latest one adds
            // nothing.
            if (changedAssetRevisionId > existingAssetRevisionId) {
                addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
            }
        }
    }

    /**
     * Method used for processing asset change moved.
     *
     * @param change
     */
    private void processAssetChangeMoved(AssetChange change) {
        Asset changedAsset = change.getAsset();
        LLog.i("ASSET_MANAGER", "ASSET_MOVED assetId=%s parentId=%s", changedAsset.getAssetId(), changedAsset.getParentId());

        String parentId = change.getAsset().getParentId();
        if ("FOLDER".equalsIgnoreCase(change.getAsset().getType())) {
            addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
            updateAssetsStatus(changedAsset.getAssetId(), AssetManager.ASSET_INSYNC);
        } else {
            // -1 means the asset has no revision stored, so nothing is carried over and only the
            // new revision is written.
            long existingAssetLatestRevision = getAssetLatestRevision(changedAsset.getAssetId());
            if (existingAssetLatestRevision != -1) {
                // Take over the status of the latest revision stored in the database
                int revisionStatus = getDatabase().retrieveRevisionsStatus(changedAsset.getAssetId(), existingAssetLatestRevision);
                // A status of -1 means not found; in that case the change keeps the status it
                // arrived with.
                if (revisionStatus != -1) {
                    changedAsset.setRevisionStatus(revisionStatus);
                }
                // The file is present only in states 4 and 8. The path of the old revision is
                // renamed to the path of the new revision so the content is not downloaded again.
                // If the rename succeeds, the old revision becomes metadata-only.
                if (revisionStatus == AssetManager.REVISION_CONTENT_INSYNC || revisionStatus == AssetManager.REVISION_MODIFIED_LOCALY) {
                    // When only metadata changed try to rename file in the Briefcase to the new revision
                    Long revisionId = null;
                    try {
                        revisionId = Long.valueOf(changedAsset.getRevId());
                    } catch (NumberFormatException e) {
                        LLog.w("ASSET_MANAGER", "processAssetChangeMoved failed to parse revision", e);
                    }
                    if (revisionId != null && updateAssetInBriefcase(changedAsset.getAssetId(), existingAssetLatestRevision, revisionId)) {
                        updateRevisionStatus(String.valueOf(existingAssetLatestRevision), changedAsset.getAssetId(), REVISION_METADATA_IN_SYNC);
                    }
                } else {
                    // If it was not in sync before we can't allow to override it for the metadata only move, this change should
                    // be marked as metadata in sync only
                    updateRevisionStatus(String.valueOf(existingAssetLatestRevision), changedAsset.getAssetId(), REVISION_METADATA_IN_SYNC);
                }
            }
            // The moved asset is always written as an inactive revision. It becomes active only
            // when handleAssetChanges finishes without an exception.
            addAsset(changedAsset, parentId, REVISION_STATE_INACTIVE, true);
        }
    }

    /**
     * Inserts backup asset to the database.
     *
     * @param backupAsset Object containing information about backup asset
     */
    public void insertBackupAsset(final BackupAsset backupAsset) {
        ContentValues values = BackupAsset.createContentValues(backupAsset);
        getDatabase().putInBackupAssetTable(values);
    }

    /**
     * Insert orphan asset which have just one revision
     *
     * @param orphanAsset Object containing information about orphan asset
     * @param sourcePath
     */
    public void insertOrphanAsset(final Asset orphanAsset, final byte[] sourcePath) {
        ContentValues values = DatabaseUtility.createOrphanAssetsTableValues(orphanAsset, orphanAsset.getParentId(), sourcePath);
        getDatabase().putInOrphanAssetTable(values);
    }

    /**
     * Retrieves orphan asset
     *
     * @param assetId    Asset ID
     * @param revisionId Revision ID
     * @return Asset object or <b>null</b>
     */
    public Asset getOrphanAsset(String assetId, final String revisionId) {
        return getDatabase().retrieveOrphanAsset(assetId, revisionId);
    }

    /**
     * Deletes orphan asset records for the given asset ID.
     *
     * @param assetId Asset ID
     */
    public void deleteOrphanAsset(String assetId) {
        getDatabase().deleteOrphanAsset(assetId);
    }

    /**
     * Deletes one record from backup asset database table which has the same primary keys specified throughout the method.
     *
     * @param assetId  Asset ID
     * @param revision Revision ID
     */
    public void deleteBackupAsset(final String assetId, final long revision) {
        getDatabase().deleteBackupAsset(assetId, revision);
    }

    /**
     * Retrieve orphan asset content signature
     *
     * @param assetId  Asset ID
     * @param revision Revision ID
     * @return Orphan asset content signature
     */
    public String getOrphanAssetContentSignature(final String assetId, final String revision) {
        return getDatabase().retrieveOrphanAssetContentSignature(assetId, revision);
    }

    /**
     * Retrieve sync status of specific backup asset from the backup assets database table.
     *
     * @param assetId  Asset ID
     * @param revision Revision ID
     * @return Status of the backup asset
     */
    public int getBackupAssetStatus(final String assetId, final long revision) {
        return getDatabase().retrieveBackupAssetsStatus(assetId, revision);
    }

    /**
     * Retrieves backup asset revision from database
     *
     * @param assetId Asset ID
     * @return BackupAsset object or <b>null</b>
     */
    public BackupAsset getBackupAsset(final String assetId, final long revision) {
        return getDatabase().retrieveBackupAssets(assetId, revision);
    }

    /**
     * Retrieves backup asset revision number from database
     *
     * @param assetId Asset ID
     * @return Revision number
     */
    public long getBackupAssetRevision(final String assetId) {
        return getDatabase().retrieveBackupAssetsRevision(assetId);
    }

    /**
     * Retrieves asset type from database
     *
     * @param assetId Asset ID
     * @return Asset type
     */
    public int getAssetType(String assetId) {
        return getDatabase().retrieveAssetType(assetId);
    }

    /**
     * Updates all revisions state for specified asset ID.
     *
     * @param assetId Asset ID which caused the trigger
     * @param state   Value indicating new revision sync state, use integer constants specified in this class
     */
    public void updateAssetRevisionStatuses(String assetId, int state) {
        ContentValues values = new ContentValues();
        // Sets the status of every revision of the asset, not just the latest.
        values.put("status", state);

        String where = "assetId=?";
        getDatabase().update(LynxContentProvider.CONTENT_URI_REVISIONS, values, where, new String[]{assetId});
    }

    /**
     * Adds a new row to the Assets table in the database.
     *
     * @param values
     */
    public void putInAssetTable(final ContentValues values, String parentAssetId) {
        getDatabase().putInAssetTable(values, parentAssetId);
    }


    /**
     * Adds a new row to the Revision table in the database.
     *
     * @param values
     */
    public void putInRevisionTable(final ContentValues values) {
        getDatabase().putInRevisionTable(values);
    }

    /**
     * null until start() has run.
     */
    public DatabaseUtility getDatabase() {
        return dbUtility;
    }

    /**
     * Obtains instance of this class
     *
     * @return Singleton instance of this class
     */
    public static synchronized AssetManager getInstance() {
        // Created on first use. The synchronized modifier ensures there is only ever one instance.
        if (instance == null) {
            instance = new AssetManager();
        }
        return instance;
    }
}
