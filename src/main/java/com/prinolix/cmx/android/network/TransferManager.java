/*
 * Routes the app's network work through an APIRequestHandler. Browse and upload work is held in
 * lists served by a worker thread started in the constructor. The run loop takes uploads first,
 * then high-priority folder ids, then low-priority ones, and it waits on this object's monitor
 * when all three lists are empty. browseAsset and addAssetToUploadQueue wake the loop. Auth, user,
 * device, change and delete operations skip the queues and go straight to the handler with a
 * listener that reports back. connect supplies the context, AssetManager and UI Messenger, which
 * start out null and are passed into the listeners and requests that are built.
 */
package com.prinolix.cmx.android.network;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxObserverService;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.exception.LynxException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.listeners.AssetRequestListener;
import com.prinolix.cmx.android.network.listeners.AuthProviderRequestListener;
import com.prinolix.cmx.android.network.listeners.CreateDeviceListener;
import com.prinolix.cmx.android.network.listeners.CreateFolderListener;
import com.prinolix.cmx.android.network.listeners.CurrentUserRequestListener;
import com.prinolix.cmx.android.network.listeners.DeleteFolderListener;
import com.prinolix.cmx.android.network.listeners.GetUserDevicesWorkspacesRequestListener;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AssetChanges;
import com.prinolix.cmx.android.network.requests.AssetChangeRequest;
import com.prinolix.cmx.android.network.requests.AssetChildrenRequest;
import com.prinolix.cmx.android.network.requests.AuthProviderRequest;
import com.prinolix.cmx.android.network.requests.CreateDeviceRequest;
import com.prinolix.cmx.android.network.requests.CurrentUserRequest;
import com.prinolix.cmx.android.network.requests.DeleteAssetTask;
import com.prinolix.cmx.android.network.requests.GetTopLevelAssetsRequest;
import com.prinolix.cmx.android.network.requests.GetUserDevicesWorkspacesRequest;
import com.prinolix.cmx.android.upload.UploadAssetRequest;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class used by UI to trigger all the network operation.
 * The TransferManager will queue all the operations and execute one after another.
 * The operations will be prioritized and executed accordingly
 *
 */


public class TransferManager implements Runnable {

    protected Context context;
    /**
     * Created here but started nowhere in this class; stop stops it only if it has been started.
     */
    private final SpiceManager mSpiceManager;
    /**
     * The single active auth request, guarded by this object's lock; performAuthOperation replaces
     * it and canceldAuthOperation clears it.
     */
    protected AuthProviderRequest mAuthProvider = null;
    private final Thread mSyncThread;
    /**
     * Folder ids waiting to be browsed; a null id requests root children. The queue lists are
     * changed under this object's lock by run and by the enqueue methods.
     */
    protected ArrayList<String> mHighPriorityAssets;
    protected ArrayList<String> mLowPriorityAssets;
    /**
     * Entries are UploadAsset instances typed as Asset; run casts them back.
     */
    protected ArrayList<Asset> mUploadAssets;
    /**
     * Staging list that isQueueEmpty ignores; entries reach mUploadAssets one at a time through
     * addAssetToUploadQueue.
     */
    protected ArrayList<Asset> mPendingUploadAssets;
    private Messenger mUIMessenger;
    /**
     * False only while the worker waits; the enqueue methods notify only when it is false.
     */
    private boolean mThreadRunning;
    private APIRequestHandler mReqManager = null;
    protected GetUserDevicesWorkspacesRequestListener mListUserWorkspacesListener;
    protected CurrentUserRequestListener mUserReqListener;
    protected CreateDeviceListener mCreateDeviceListener;
    protected DeleteFolderListener mDeleteFolderListener;
    /**
     * The caller's own list, set by listenForFolderChanges; refreshFoldersInUploadManager edits
     * the parent ids of its assets in place.
     */
    private List<Asset> folderAssetsInQueue = null;

    private AssetManager dataManager = null;

    /**
     * In constructor, it will start a new background thread to process all queued operation
     */
    public TransferManager(APIRequestHandler reqMgr) {
        // The worker starts at the end of the constructor, before connect; with empty queues it
        // goes straight to wait.
        mReqManager = reqMgr;
        mThreadRunning = false;

        mSpiceManager = new SpiceManager(JsonSpiceService.class);
        mHighPriorityAssets = new ArrayList<String>();
        mLowPriorityAssets = new ArrayList<String>();
        mUploadAssets = new ArrayList<Asset>();
        mPendingUploadAssets = new ArrayList<Asset>();

        // Only this listener receives a reference to the manager; the others get their messenger
        // in connect or per call.
        mListUserWorkspacesListener = new GetUserDevicesWorkspacesRequestListener(this);
        mUserReqListener = new CurrentUserRequestListener();
        mCreateDeviceListener = new CreateDeviceListener();
        mDeleteFolderListener = new DeleteFolderListener();

        mSyncThread = new Thread(this);
        mSyncThread.start();
    }

    /**
     * Start communication with Asset Service.
     */
    public void start(Context context) {
        // If start throws IllegalStateException, the error is only logged and context keeps its
        // earlier value.
        try {
            mReqManager.start(context);
            this.context = context;
        } catch (IllegalStateException e) {
            LLog.e("NETWORK_TM", "Failed to start spice manager. ", e);
        }
    }

    /**
     * Stop communication with Asset Service.
     */
    public void stop() {
        // Stops the internally created SpiceManager as well as delegating to the request handler.
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            LLog.d("NETWORK_TM", "RobospiceRequestManager.stop()");
            mSpiceManager.shouldStop();
        }
        mReqManager.stop();
    }

    /**
     * Creates queue to get top level folder list
     */
    public void getTopLevelFolders() {

        final GetTopLevelAssetsRequest request = new GetTopLevelAssetsRequest();

        // The sync manager and listener are built from the current dataManager and messenger,
        // which stay null until connect.
        mReqManager.processRequest(request, new AssetRequestListener(
                SyncManager.getSyncManager(this, dataManager, mUIMessenger), dataManager));

        return;
    }

    /**
     * @param assetId Creates queue to get the folder content for the particular asset id.
     */
    protected void getFolderContent(String assetId, boolean override) {

        AssetChildrenRequest request = null;

        if (assetId == null) {
            request = new AssetChildrenRequest(dataManager);
        } else {
            request = new AssetChildrenRequest(assetId, dataManager, false);
        }

        // The override flag is true only for ids taken from the high-priority queue in run.
        request.setHighPrority(override);

        mReqManager.processRequest(request, new AssetRequestListener(
                SyncManager.getSyncManager(this, dataManager, mUIMessenger), dataManager));

        return;
    }

    /**
     * Queues the request to create new folder with given name on server.
     */
    public void createNewFolder(UploadEntity entity, String parentId, String assetId, boolean permanent) {
        UploadAssetRequest uploadAssetRequest = new UploadAssetRequest(entity, parentId, assetId);
        CreateFolderListener createFolderListener = new CreateFolderListener(assetId, parentId, entity, this);
        createFolderListener.setUIMessenger(mUIMessenger);
        createFolderListener.setTransferManager(this);
        createFolderListener.setDataManager(dataManager);
        createFolderListener.setPermanentChange(permanent);
        mReqManager.processRequest(uploadAssetRequest, createFolderListener);
        return;
    }

    /**
     * Queues the request to upload asset; only folders are handled here
     */
    public void uploadAsset(UploadEntity entity, Asset asset) {
        // Only FOLDER assets are acted on, and the match is case-sensitive; other types do nothing
        // here.
        if (asset.getType().contentEquals("FOLDER")) {
            createNewFolder(entity, asset.getParentId(), asset.getAssetId(), false);
        }
    }

    @Override
    public void run() {
        LLog.i("NETWORK_TM", "Transfer Manager thread started.");
        mThreadRunning = true;

        // The loop has no exit, so the worker thread lives as long as the process.
        while (true) {
            // The lock is held for one item per iteration, so enqueue calls can interleave between
            // items.
            synchronized (this) {
                if (isQueueEmpty()) {

                    try {
                        LLog.d("NETWORK_TM", "Transfer manager thread in wait state");
                        mThreadRunning = false;
                        // wait releases the lock; an interrupt is only logged, and the loop
                        // rechecks the queues.
                        wait();
                    } catch (InterruptedException ie) {
                        LLog.d("NETWORK_TM", "Transfer manager thread interrupted");
                    }

                    mThreadRunning = true;
                    LLog.t("NETWORK_TM", "Transfer manager thread resumed");
                } else {
                    // Strict priority: any pending upload runs before any browse. Example: with
                    // one upload and five high-priority ids queued, the upload is handled first.
                    if (!mUploadAssets.isEmpty()) { // Process Upload Queue.
                        // The cast holds because entries come from addPendingUploadAssets, which
                        // builds only UploadAsset objects.
                        UploadAsset uploadAsset = (UploadAsset) mUploadAssets.remove(0);

                        // When no entity can be produced, the item has already been removed and is
                        // not requeued.
                        boolean hasEntity = createEntityForUpload(uploadAsset);
                        if (hasEntity) {
                            uploadAsset(uploadAsset.entity, uploadAsset.asset);
                        }

                    } else if (!mHighPriorityAssets.isEmpty()) { // Process High Priority Queue.
                        String assetId = mHighPriorityAssets.remove(0);
                        getFolderContent(assetId, true);
                    } else if (!mLowPriorityAssets.isEmpty()) { // Process Low Priority Queue.
                        String assetId = mLowPriorityAssets.remove(0);
                        getFolderContent(assetId, false);
                    }
                }
            }
        }
    }

    /**
     * Returns true for non-FILE assets and for files that already have an entity. A file without
     * an entity gets one built from its name parsed as a URI, and the result follows validate. Any
     * exception is logged and yields false.
     */
    private boolean createEntityForUpload(UploadAsset uploadAsset) {

        boolean hasEntity = false;

        UploadEntity entity = uploadAsset.entity;
        String assetType = uploadAsset.asset.getType();

        // If entity already created then it is ready for upload
        if ("FILE".equalsIgnoreCase(assetType) && uploadAsset.entity == null) {

            try {
                final Uri uri = Uri.parse(uploadAsset.asset.getName());
                entity = new UploadEntity(this.context, uri);

                if (entity.validate()) {
                    hasEntity = true;
                } else {
                    LLog.w("NETWORK_TM", "Failed to create entity for upload, can't be validated " + uploadAsset.asset.getName());
                }

            } catch (Exception e) {
                LLog.e("NETWORK_TM", "Failed to create entity for upload " + uploadAsset.asset.getName(), e);
            }
        } else {
            hasEntity = true;
        }

        return hasEntity;
    }

    public void clearBrowseQueue() {

        return;
    }

    /**
     * @param assetId    - Queue operation for this assed id
     * @param background - Set Background flag true if queued asset id can be low priority request.
     */
    public synchronized void browseAsset(String assetId, boolean background) {

        // browseAsset is synchronized, so the nested block below re-acquires the same lock.
        // Because run sets mThreadRunning false under this lock before waiting, no wake-up is
        // missed; a running worker sees the new id on its next pass.
        LLog.d("NETWORK_TM", "Browse asset-" + assetId + " background=" + background);
        if (background) {
            mLowPriorityAssets.add(assetId);
        } else {
            mHighPriorityAssets.add(assetId);
        }
        synchronized (this) {
            if (!mThreadRunning) {
                this.notifyAll();
            }
        }
    }

    /**
     * The request is built from reason alone.
     */
    public void getChanges(String lastChangeId, RequestListener<AssetChanges> listener, int reason) {
        AssetChangeRequest request = new AssetChangeRequest(reason);
        mReqManager.processRequest(request, listener);
    }

    /**
     * Adds the asset to the pending upload list
     */
    public synchronized void addPendingUploadAssets(UploadEntity entity, Asset asset, boolean resolveConflict) {
        // resolveConflict is stored as handleConflict on the wrapper.
        UploadAsset uploadAsset = new UploadAsset();
        uploadAsset.asset = asset;
        uploadAsset.entity = entity;
        uploadAsset.handleConflict = resolveConflict;
        mPendingUploadAssets.add(uploadAsset);
    }

    /**
     * This method moves asset from pending list to upload queue
     */
    public synchronized void addAssetToUploadQueue() {
        // Moves one item per call. Example: three staged uploads need three calls to reach the
        // worker.
        if (!mPendingUploadAssets.isEmpty()) {
            Asset object = mPendingUploadAssets.remove(0);
            mUploadAssets.add(object);

            synchronized (this) {
                if (!mThreadRunning) {
                    this.notifyAll();
                }
            }
        }
    }

    public void refreshFoldersInUploadManager(String oldParentId, String newParentId) {
        // No-op when no list has been registered or it is empty; each asset's parent id is
        // compared with equals.
        if (folderAssetsInQueue != null && folderAssetsInQueue.size() > 0) {
            for (Asset asset : folderAssetsInQueue) {
                if (asset.getParentId().equals(oldParentId)) {
                    asset.setParentId(newParentId);
                }
            }
        }
    }

    /**
     * This method clear asset from upload file
     */
    public synchronized void removeAssetFromUploadQueue() {

        // Clears both upload lists but leaves the browse queues intact.
        mUploadAssets.clear();
        mPendingUploadAssets.clear();
    }


    /**
     * Not synchronized itself; run calls it while holding the lock. The pending list is not
     * counted.
     */
    public boolean isQueueEmpty() {

        if (mHighPriorityAssets.isEmpty() && mLowPriorityAssets.isEmpty() && mUploadAssets.isEmpty()) {
            return true;
        }

        return false;
    }

    public boolean isThreadRunning() {
        return mThreadRunning;
    }

    /**
     * Cancels and forgets the current auth request, if any, under the same lock that
     * performAuthOperation uses.
     */
    public void canceldAuthOperation() {

        LLog.d("NETWORK_TM", "canceldAuthOperation");

        synchronized (this) {
            // If Auth request is in progress then cancel it.
            if (mAuthProvider != null) {
                mAuthProvider.cancel();
                mAuthProvider = null;
            }
        }
    }

    /**
     * Method to request authentication-providr operations.
     *
     * @param type - Type of requests
     * @param req  - If request is for AuthToken then pass it code received.
     */

    public void performAuthOperation(RequestType type, String req) {
        synchronized (this) {
            // Cancels the earlier auth request, if still active, before it is replaced, so that
            // only the latest one is tracked.
            if (mAuthProvider != null && !mAuthProvider.isCancelled()) {
                mAuthProvider.cancel();
            }
            AuthProviderRequestListener listener = new AuthProviderRequestListener();
            listener.setAuthType(type);
            listener.setUIMessenger(mUIMessenger);
            //
            // For refresh token requests the stored refresh token is used instead of the passed code
            //
            if (type == RequestType.REFRESH_TOKEN) {
                // req is ignored for refresh; the refresh token is read from device settings and
                // also given to the listener.
                String refreshToken = LynxContext.getAppContext().getDeviceSettings().getFedAuthToken().getRefreshToken();
                mAuthProvider = new AuthProviderRequest(refreshToken);
                listener.setRefreshToken(refreshToken);
            } else {
                mAuthProvider = new AuthProviderRequest(type, req);
            }

            mReqManager.processRequest(mAuthProvider, listener);
        }
    }

    /**
     * Initialize the TransferManager with UI Resource for messaging
     *
     * @param context
     */
    public void connect(Context context, AssetManager dataManager, Messenger mUIMessenger) {
        // Must precede queued work and most requests, since these fields are handed to listeners,
        // requests and sync managers.
        this.context = context;
        this.mUIMessenger = mUIMessenger;
        this.dataManager = dataManager;
        this.mCreateDeviceListener.setUIMessenger(this.mUIMessenger);
        this.mDeleteFolderListener.setUIMessenger(this.mUIMessenger);
    }

    /**
     * This request could get authenticated user info like name, id, group etc, etc.
     */
    public void getCurrentUser() {
        // The messenger is set on the shared listener on each call, since it may have changed
        // through connect.
        mUserReqListener.setUIMessenger(getUIMessenger());
        String deviceId = LynxContext.getAppContext().getDevice().getDeviceId();
        CurrentUserRequest request = new CurrentUserRequest(deviceId);
        mReqManager.processRequest(request, mUserReqListener);
    }

    /* Remove  all files which needs to upload from database */

    public void cleanUploadFileFromDatabase() {
        // Empties the in-memory upload lists, then deletes each stored asset that has
        // REVISION_UPLOAD_REQUIRED status: folders through deleteFolder, all others through
        // deleteAsset.
        removeAssetFromUploadQueue();
        Asset[] pendingAssetInTabel = dataManager.getAssetsWithStatus(AssetManager.REVISION_UPLOAD_REQUIRED);

        if (pendingAssetInTabel != null) {
            for (int i = 0; i < pendingAssetInTabel.length; i++) {
                if (pendingAssetInTabel[i].getType().contentEquals("FOLDER")) { // If asset is folder
                    LLog.i("NETWORK_TM", "Remove FOLDER with name: %s", pendingAssetInTabel[i].getName());
                    dataManager.deleteFolder(pendingAssetInTabel[i].getAssetId());
                } else { // If asset is file
                    LLog.e("NETWORK_TM", "Remove FILE with name: %s", pendingAssetInTabel[i].getName());
                    dataManager.deleteAsset(pendingAssetInTabel[i].getAssetId());
                }
            }
        }
    }

    /**
     * @param folderAssetsInQueue This method stores all folder assets in an array
     *                            which are already added in Upload Queue
     */
    public void listenForFolderChanges(List<Asset> folderAssetsInQueue) {
        this.folderAssetsInQueue = folderAssetsInQueue;
    }

    public void createDevice(Device device) {
        CreateDeviceRequest request = new CreateDeviceRequest(device);
        mCreateDeviceListener.setDeviceName(device.getName());
        mReqManager.processRequest(request, mCreateDeviceListener);
    }

    /**
     * Only the map keys are used; folder ids and file ids go to the delete task as separate lists.
     */
    public void deleteAssetsFromServer(HashMap<String, Asset> deleteFolders, HashMap<String, Asset> deleteFiles) {

        ArrayList<String> deleteAssetIds = new ArrayList<String>();
        for (String assetId : deleteFolders.keySet()) {
            deleteAssetIds.add(assetId);
        }

        ArrayList<String> deletefileAssetIds = new ArrayList<String>();
        for (String assetId : deleteFiles.keySet()) {
            deletefileAssetIds.add(assetId);
        }

        DeleteAssetTask deleteTask = new DeleteAssetTask(mReqManager, deleteAssetIds, deletefileAssetIds, dataManager);
        deleteTask.setUIMessenger(mUIMessenger);
        deleteTask.execute();
    }

    /**
     * Moves the temporary upload file into the downloads sync folder under a name that includes
     * its revision. On success the revision is marked REVISION_CONTENT_INSYNC and the content
     * signature is stored; on failure any destination file is deleted and the revision is marked
     * REVISION_METADATA_IN_SYNC.
     */
    public void persistsUploadedFile(AssetManager assetManager, String assetId, long revision, UploadEntity entity, String tmpFileName) {

        String cleanFileName = entity.getName();
        String parentPath = Utility.getFolderFromAssetId(assetId);

        String filePathWithReivision = Utility.createDownloadedFilePath(assetId, revision, cleanFileName);

        String downloadSnycPath = Utility.getDownloadsSyncPath(context);

        String newFilePath = downloadSnycPath + File.separator + filePathWithReivision;
        String tmpFilePath = downloadSnycPath + File.separator + parentPath;

        File localFile = new File(tmpFilePath);
        // mkdirs returns false when the folder already exists, so a warning is logged only if it
        // is still missing.
        boolean result = localFile.mkdirs();
        if (!result && !localFile.exists()) {
            LLog.w("NETWORK_TM", "Failed to create: %s", localFile.getAbsolutePath());
        }

        // Assumes the application context is a LynxContext; the observer is registered only when a
        // service exists.
        LynxObserverService observerService = ((LynxContext) context.getApplicationContext()).getObserverService();
        if (observerService != null) {
            observerService.observeFolder(assetId, "sync");
        }

        File src = new File(tmpFileName);
        File dest = new File(newFilePath);
        boolean fileRenamed = src.renameTo(dest);
        if (!fileRenamed) {
            LLog.w("NETWORK_TM", "Failed to rename file src=" + src + " dest=" + dest);
        } else {
            LLog.i("NETWORK_TM", "File moved src=" + src + " dest=" + dest);
        }

        if (fileRenamed) {
            // Update the file state to downloaded.
            assetManager.updateRevisionStatus(String.valueOf(revision), assetId, AssetManager.REVISION_CONTENT_INSYNC);

            try {
                // The in-sync status is already written, so a failure to store the signature is
                // only logged.
                dataManager.updateContentSignature(assetId, entity.getContentSignature());
            } catch (Exception e) {
                LLog.w("NETWORK_TM", "Exception occured while storing uploaded file", e);
            }

        } else {
            final File newFile = new File(newFilePath);

            // Removes any file left at the destination path after a failed rename.
            newFile.delete();
            assetManager.updateRevisionStatus(String.valueOf(revision), assetId, AssetManager.REVISION_METADATA_IN_SYNC);
        }

    }

    public void requestUserDevicesAndWorkspaces() {
        // A registered user id is required; without one the UI gets SEND_GET_USER_DEVICES_FAILED
        // instead of a request being sent.
        if (!LynxPreferences.getPreferences().isUserIdNullOrEmpty()) {
            GetUserDevicesWorkspacesRequest request = new GetUserDevicesWorkspacesRequest(
                    LynxPreferences.getPreferences().getUserId());
            mReqManager.processRequest(request, mListUserWorkspacesListener);
        } else {
            // An empty user id means device registration has failed.
            LLog.i("NETWORK_TM", "User Id cannot be empty. Device registration seems to have failed!");

            // Send error msg to UI.
            Message fatalErrorMsg = Message.obtain();
            fatalErrorMsg.what = Constants.SEND_GET_USER_DEVICES_FAILED;
            fatalErrorMsg.arg1 = Constants.GET_USER_DEVICES_WORKSPACES;
            sendActivityMessage(fatalErrorMsg);
        }

    }

    /**
     * Sends the refresh request directly, without the listener coalescing that RefreshTokenHandler
     * provides.
     */
    public void requestRefreshToken(RequestListener<String> refreshTokenListener) {
        AuthProviderRequest request = new AuthProviderRequest(RequestType.REFRESH_TOKEN, "");
        mReqManager.processRequest(request, refreshTokenListener);
    }

    public void handleRequestError(SpiceException error, RequestType requestType) {
        Utility.handleException(error, requestType, mUIMessenger);
    }

    public void handleRequestError(LynxException error, RequestType requestType) {

        final Message msg = Message.obtain();
        // The request type's integer code goes in arg1 and the exception's message code in arg2.
        msg.what = Constants.SEND_API_FAILED;
        msg.arg1 = requestType.getValue();
        msg.arg2 = error.getMessageCode();
        sendActivityMessage(msg);
    }

    public void sendActivityMessage(Message msg) {
        Utility.sendMessage(mUIMessenger, msg);
    }

    // This method sends an upload error message to the UI
    public void handleUploadError() {

        // Reports an API failure to the UI with the UPLOAD_FILE code, 7, in arg1.
        Message fatalErrorMsg = Message.obtain();
        fatalErrorMsg.what = Constants.SEND_API_FAILED;
        fatalErrorMsg.arg1 = RequestType.UPLOAD_FILE.getValue();
        fatalErrorMsg.arg2 = 8;
        sendActivityMessage(fatalErrorMsg);
    }

    public Messenger getUIMessenger() {
        return mUIMessenger;
    }

    public AssetManager getAssetManager() {
        return dataManager;
    }

    /**
     * Generic pass-through to the request handler; RefreshTokenHandler.doRefreshToken sends its
     * request this way.
     */
    public <T> void execute(SpiceRequest<T> request, RequestListener<T> listener) {
        mReqManager.processRequest(request, listener);
    }

    public APIRequestHandler getAPIRequestHandler() {
        return mReqManager;
    }

    // Inner class representation of what is needed for Asset upload
    private static class UploadAsset extends Asset {
        /**
         * Wrapper used in the upload lists; because UploadAsset extends Asset, instances fit the
         * Asset-typed lists and run casts them back.
         */
        private boolean handleConflict = false;
        private Asset asset;
        private UploadEntity entity;
    }

}
