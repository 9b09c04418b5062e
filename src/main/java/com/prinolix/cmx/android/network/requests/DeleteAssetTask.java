/*
 * Deletes a set of folder and file assets on the server one request at a time. Each successful
 * deletion is also removed from the local asset store, and one summary message goes to a UI
 * Messenger at the end. execute sends the first request, and each later request is started from
 * the RequestListener callback of the one before it, with all folders first and then all files.
 * The cursors and success counters are shared between the caller's thread and the callbacks, so
 * they are changed under the task's monitor.
 */
package com.prinolix.cmx.android.network.requests;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.utility.Constants;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class DeleteAssetTask {

    private final AssetManager assetMgr;
    private final APIRequestHandler spiceMgr;
    private final List<String> fileAssets;
    private final List<String> folderAssets;

    private FolderListener folderListener;
    private FileListener fileListener;

    private boolean isRunning = false;
    /**
     * Index of the next folder id to send. It moves forward before the request is issued, so it
     * also counts requests already started.
     */
    private int folderIndex = 0;
    private int fileIndex = 0;

    /**
     * Increased only in success callbacks and left unchanged by failures, which is how finish
     * detects a partial result.
     */
    private int deletedFolders = 0;
    private int deletedFiles = 0;

    private Messenger uiMessenger;

    /**
     * Either id list may be null or empty, but not both. A null request handler or asset manager
     * is rejected at once with IllegalArgumentException.
     */
    public DeleteAssetTask(final APIRequestHandler spiceManager, final List<String> folderAssetIds, final List<String> fileAssetIds, AssetManager assetManager) {
        spiceMgr = spiceManager;
        folderAssets = folderAssetIds;
        fileAssets = fileAssetIds;
        assetMgr = assetManager;

        if (spiceMgr == null)
            throw new IllegalArgumentException("SpiceManager can not be null");
        if (assetMgr == null)
            throw new IllegalArgumentException("Asset Manager can not be null");

        boolean hasFolders = (folderAssets != null && folderAssets.size() > 0);
        boolean hasFiles = (fileAssets != null && fileAssets.size() > 0);

        if (!hasFolders && !hasFiles)
            throw new IllegalArgumentException("folders or files must be specified");
    }

    public synchronized void execute() {
        // isRunning is never cleared, so each task instance runs its chain only once, and later
        // calls return doing nothing.
        if (isRunning)
            return;
        isRunning = true;

        // Folders go first. Files are reached from the folder listener once every folder has been
        // sent.
        if (folderAssets != null && folderAssets.size() > 0)
            executeFolders();
        else if (fileAssets != null && fileAssets.size() > 0)
            executeFiles();
        else
            throw new IllegalStateException("nothing to execute");
    }

    /**
     * Returns false when no folder id is left, which tells the listener to move on to files or
     * finish. Returns true when a request is now in flight and its callback will carry the chain
     * on.
     */
    private boolean executeFolders() {
        synchronized (this) {

            if (folderAssets == null || folderIndex >= folderAssets.size())
                return false;

            String assetId = folderAssets.get(folderIndex);
            ++folderIndex;

            LLog.d("NETWORK", "DeleteAssetRequest deleting folder: %s", assetId);

            DeleteAssetRequest request = new DeleteAssetRequest(assetId);
            spiceMgr.processRequest(request, getFolderListener());

            return true;
        }
    }

    private boolean executeFiles() {
        synchronized (this) {

            if (fileAssets == null || fileIndex >= fileAssets.size())
                return false;

            String assetId = fileAssets.get(fileIndex);
            ++fileIndex;

            LLog.d("NETWORK", "DeleteAssetRequest deleting file: %s", assetId);

            DeleteAssetRequest request = new DeleteAssetRequest(assetId);
            spiceMgr.processRequest(request, getFileListener());

            return true;
        }
    }

    public void setUIMessenger(Messenger messenger) {
        uiMessenger = messenger;
    }

    /**
     * Example: 2 folders and 3 files with one file failing give deleted 4 and total 5, so FAILED
     * is sent with arg1 5 and arg2 4. On full success neither arg is set.
     */
    private synchronized void finish() {

        int deleted = deletedFiles + deletedFolders;

        int totalAssets = 0;

        if (folderAssets != null)
            totalAssets += folderAssets.size();
        if (fileAssets != null)
            totalAssets += fileAssets.size();

        Message msg = Message.obtain();

        if (deleted == totalAssets)
            msg.what = Constants.SEND_ASSETS_DELETE_OK;
        else
            msg.what = Constants.SEND_ASSETS_DELETE_FAILED;

        if (msg.what == Constants.SEND_ASSETS_DELETE_FAILED) {
            msg.arg1 = totalAssets;
            msg.arg2 = deleted;
        }

        try {
            // Without a messenger the result is only logged, so setUIMessenger must be called
            // before the last callback runs.
            if (uiMessenger != null)
                uiMessenger.send(msg);
            else
                LLog.w("NETWORK", "DeleteAssetRequest - failed to send finish message, uiMessenger == null");
        } catch (RemoteException e) {
            LLog.w("NETWORK", "DeleteAssetRequest - failed to send finish message", e);
        }
    }

    private synchronized FolderListener getFolderListener() {
        if (folderListener == null)
            folderListener = new FolderListener();
        return folderListener;
    }

    private synchronized FileListener getFileListener() {
        if (fileListener == null)
            fileListener = new FileListener();
        return fileListener;
    }

    private class FileListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LLog.d("NETWORK", "DeleteAssetRequest#FileListener - onRequestFailure", spiceException);
            runNext();
        }

        @Override
        public void onRequestSuccess(String assetId) {

            synchronized (DeleteAssetTask.this) {
                ++deletedFiles;
            }

            LLog.d("NETWORK", "deleteAsset assetId=%s", assetId);

            // Clears the local record from the briefcase and then from the asset store. A failed
            // server request skips both steps.
            assetMgr.deleteAssetFromBriefcase(assetId, false);
            assetMgr.deleteAsset(assetId);

            runNext();
        }

        /**
         * A file callback continues only with files, because all folders were sent before the
         * first file.
         */
        private void runNext() {
            if (!executeFiles())
                finish();
        }
    }

    private class FolderListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LLog.d("NETWORK", "DeleteAssetRequest#FolderListener - onRequestFailure", spiceException);
            runNext();
        }

        @Override
        public void onRequestSuccess(String assetId) {

            synchronized (DeleteAssetTask.this) {
                ++deletedFolders;
            }

            LLog.d("NETWORK", "deleteAllAssets assetId=%s", assetId);

            assetMgr.deleteAllAssets(assetId);
            runNext();
        }

        private void runNext() {
            // Moves on to files once the folder list is used up, and finishes only when neither
            // list has an id left.
            if (!executeFolders() && !executeFiles())
                finish();
        }
    }
}
