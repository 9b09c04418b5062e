/*
 * Starts file uploads as FileUploadTask objects, keeps the running ones in a set, and reports each
 * task's progress, failure, conflict or commit result to a client through a Messenger. Each task
 * receives this manager in its constructor, and the protected on* methods are the reporting side.
 * Every on* method except onProgress builds a Message, sends it, and then drops the task from the
 * set by upload id. Each message carries a Constants code in Message.what and a payload in obj,
 * arg1/arg2 or a Bundle.
 */
package com.prinolix.cmx.android.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.policy.PolicyManager;
import com.prinolix.cmx.android.utility.Constants;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.web.client.ResourceAccessException;

public class UploadManager {

    private final Set<FileUploadTask> tasks;
    private final TransferManager transferMgr;
    private final Messenger messenger;
    private final Context context;
    private final SyncManager syncManager;

    public static final int UPLOAD_ERROR_GENERIC = 0;
    public static final int UPLOAD_ERROR_FILE_NOT_FOUND = 1;
    public static final int UPLOAD_ERROR_SIGNATURE_CALCULATION_FAILED = 2;
    public static final int UPLOAD_ERROR_NO_UPLOAD_ID = 3;
    public static final int UPLOAD_ERROR_FAILED_TO_READ_FILE = 4;
    public static final int UPLOAD_ERROR_RETRY_FROM_BRIEFCASE = 5;

    /**
     * transferMgr and messenger are required and rejected with IllegalArgumentException when null.
     * context and syncManager are stored unchecked, although upload and getPolicyManager
     * dereference context.
     */
    public UploadManager(TransferManager transferMgr, Messenger messenger, Context context, SyncManager syncManager) {
        if (transferMgr == null) {
            throw new IllegalArgumentException("transfer manager can not be null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger can not be null");
        }
        this.transferMgr = transferMgr;
        this.messenger = messenger;
        tasks = new HashSet<FileUploadTask>();
        this.context = context;
        this.syncManager = syncManager;
    }

    public PolicyManager getPolicyManager() {
        // context must be the LynxService instance, otherwise the cast throws ClassCastException.
        return ((LynxService) context).getPolicyManager();
    }

    public void upload(UploadEntity upload, String parentId, String assetId) {
        // Prefers the external cache directory and falls back to the internal cache when
        // getExternalCacheDir returns null. mkdirs makes sure the working path handed to the task
        // exists.
        File lynxFilesAppDir = context.getExternalCacheDir();
        if (lynxFilesAppDir == null) {
            lynxFilesAppDir = context.getCacheDir();
        }
        lynxFilesAppDir.mkdirs();
        FileUploadTask task = new FileUploadTask(transferMgr, upload, this, lynxFilesAppDir.getAbsolutePath(), syncManager);
        // The task is registered before it starts so callbacks and cancelUpload can find it. The
        // size test is inclusive: a file whose size equals DEFAULT_BLOCK_SIZE still takes the
        // single-request path.
        tasks.add(task);
        // files up to 1 MB are uploaded in a single request
        task.upload(parentId, assetId, (upload.getSize() <= UploadEntity.DEFAULT_BLOCK_SIZE));
    }

    public void cancelUpload(String id) {
        // A null id matches every task, so cancelUpload(null) cancels all of them. removeTask then
        // drops tasks that report canceled or whose upload id equals id.
        for (FileUploadTask task : tasks) {
            if (id == null || id.equals(task.getUploadId())) {
                task.cancel();
            }
        }
        removeTask(id);
    }

    private void removeTask(String id) {
        // Removing through the iterator lets the set change during the scan; calling tasks.remove
        // inside a for-each would throw ConcurrentModificationException.
        Iterator<FileUploadTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            FileUploadTask task = iterator.next();
            if (task.isCanceled() || task.getUploadId().equals(id)) {
                iterator.remove();
            }
        }
    }

    protected void onProgress(String uploadId, int progress) {
        Message msg = Message.obtain();
        msg.what = Constants.SEND_UPLOAD_PROGRESS;
        msg.arg1 = progress;
        // The same percentage goes into both arg1 and arg2.
        msg.arg2 = progress;
        msg.obj = uploadId;
        sendMessage(msg);
    }

    protected void onError(String uploadId, Exception ex) {
        Message msg = Message.obtain();
        // A ResourceAccessException caused by an SSLHandshakeException is reported as a general
        // API failure tagged with arg2 = 6. Every other exception becomes SEND_UPLOAD_FAILED, and
        // both cases carry the exception in obj.
        if (ex instanceof ResourceAccessException && ex.getCause() instanceof SSLHandshakeException) {
            msg.what = Constants.SEND_API_FAILED;
            msg.obj = ex;
            msg.arg2 = 6;
        } else {
            msg.what = Constants.SEND_UPLOAD_FAILED;
            msg.obj = ex;
        }
        sendMessage(msg);
        removeTask(uploadId);
    }

    protected void onPostCommit(String uploadId, String response, UploadEntity upload) {
        Message msg = Message.obtain();
        msg.what = Constants.SEND_UPLOAD_COMMIT_POST_WORK;
        Bundle bundle = new Bundle();
        bundle.putString(Constants.MSG_RESPONSE, response);
        msg.setData(bundle);
        msg.obj = upload;
        //find task to see if we have file copy path
        FileUploadTask task = findUploadTaskByUploadId(uploadId);
        if (task != null) {
            if (task.wasFileCopied()) {
                bundle.putString(Constants.MSG_STRING_VALUE1, task.getFileCopyPath());
            }
        }
        sendMessage(msg);
        removeTask(uploadId);
    }

    protected void onConflict(String uploadId, SimpleErrorResponse errorResponse, UploadEntity upload, String originalParentId) {
        LLog.d("UPLOAD", "sending onConflict " + uploadId);
        Message msg = Message.obtain();
        msg.what = Constants.SEND_UPLOAD_FAILED_CONFLICT;
        Bundle data = new Bundle();
        data.putString(Constants.MSG_PARENT_ID, originalParentId);
        data.putString(Constants.MSG_ASSET_NAME, upload.getName());
        // errorResponse and its message code must be non-null here. The conflicting asset's
        // details go under literal keys rather than Constants entries.
        data.putString(Constants.MSG_MESSAGE_CODE, errorResponse.getMsgCode().getValue());
        data.putString("Lynx-Conflicting-AssetId", errorResponse.getConflictingAssetId());
        data.putString("Lynx-Conflicting-RevId", errorResponse.getConflictingRevId());
        data.putString("Lynx-Conflicting-Name", errorResponse.getConflictingName());
        data.putString("Lynx-Conflicting-Asset-Type", errorResponse.getConflictingAssetType());
        msg.setData(data);
        sendMessage(msg);
        removeTask(uploadId);
    }

    private void sendMessage(Message msg) {
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                LLog.w("UPLOAD", "Failed to send msg=" + msg.what, e);
            }
        } else {
            LLog.w("UPLOAD", "Failed to send msg=" + msg.what);
        }
    }

    private FileUploadTask findUploadTaskByUploadId(String uploadId) {
        if (uploadId == null) {
            return null;
        }

        // Returns the first task with an equal upload id, or null when none matches.
        for (FileUploadTask task : tasks) {
            if (uploadId.equals(task.getUploadId())) {
                return task;
            }
        }
        return null;
    }
}
