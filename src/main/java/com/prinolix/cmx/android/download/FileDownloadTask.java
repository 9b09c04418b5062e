/*
 * Downloads one asset revision into a local file by first requesting its revision metadata, then
 * requesting its blocks one at a time and decrypting each one into the output stream through
 * FileContentAppender. download() opens the destination file and sends the metadata request, and
 * the asynchronous success and failure callbacks drive everything after that: each processed block
 * requests the next one until the block count from the metadata is reached, and completion is then
 * handed to the background handler. Failures are sorted by HTTP status and cause into one of four
 * outcomes: a token refresh followed by a repeat of the request, a delayed retry, a notification
 * message, or a generic error that deletes the partial file and reports to DownloadManager.
 * Cancellation only sets a flag that each callback checks before doing any work. With CMK enabled,
 * a block that arrives before its key is cached is kept in the task until processPendingDownload
 * or stopPendingDownload is called.
 */
package com.prinolix.cmx.android.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxObserverService;
import com.prinolix.cmx.android.crypto.CryptoKeyManager;
import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.crypto.WrappedKey;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.FileRevisionMetadata;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.network.requests.AssetMetadataRequest;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class FileDownloadTask {

    /**
     * Retry limit shared by metadata and block retries; because the counter is incremented before
     * the comparison, at most 4 delayed retries follow the first failed attempt.
     */
    private static final int MAX_DOWNLOAD_RETRY_COUNT = 5;
    private static final int DOWNLOAD_RETRY_DELAY = 2000; // 2 seconds delay before download retry attempt


    private final String taskId;
    private final APIRequestHandler requestHandler;
    private final DownloadManager downloadManager;
    private final Context context;

    private String assetName;
    private String assetId;

    private boolean isCanceled = false;

    private long revision;
    /**
     * Sum of the byte counts returned by FileContentAppender.append, which are decoded sizes and
     * not raw block lengths; it is the numerator of the progress percentage.
     */
    private long downloadedDataBytes;
    private long downloadStartTime;
    private String destinationFilePath;
    /**
     * Created only once metadata reports at least one block, so it stays null for empty assets,
     * and getFileSignature then returns an empty string.
     */
    private FileContentAppender fileContentAppender;
    private Asset downloadAsset = null;
    private BackupAsset backupAssetData = null; // only filled in if this is a backup asset

    /**
     * UTF-8-agnostic byte form of the asset path built from the database once metadata has
     * arrived; it is null until then and for empty assets.
     */
    private byte[] sourceFilePath = null;

    private FileOutputStream destinationFileStream;
    private FileRevisionMetadata fileRevisionMetadata = null;

    /**
     * Block number and data held back while the CMK key is fetched; -1 and null until
     * onBlockDownloadSuccess stores a pending block, and processPendingDownload reads them back.
     */
    private int blockNumber;
    private byte[] blockData;

    /**
     * Single counter shared by the metadata and block retry paths; every success resets it, as
     * does every non-retryable failure and an exhausted retry sequence.
     */
    private int downloadRetryCount = 0;

    /**
     * Rejects a null handler, manager or context up front, because every callback path depends on
     * them; assetId, revision and assetName are not checked.
     */
    protected FileDownloadTask(String taskId, APIRequestHandler requestHandler, DownloadManager downloadManager, Context context,
                               String assetId, long revision, String assetName, BackupAsset backupAssetData) {
        if (requestHandler == null) {
            throw new IllegalArgumentException("request handler can not be null");
        }
        if (downloadManager == null) {
            throw new IllegalArgumentException("download manager can not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        this.taskId = taskId;
        this.requestHandler = requestHandler;
        this.downloadManager = downloadManager;
        this.context = context;
        this.assetId = assetId;
        this.revision = revision;
        this.assetName = assetName;
        this.backupAssetData = backupAssetData;
        this.downloadedDataBytes = 0;

        // No pending block exists yet, so processPendingDownload must not run before
        // onBlockDownloadSuccess has parked one.
        this.blockNumber = -1;
        this.blockData = null;
    }

    /**
     * Starting point of the download; the rest of the work continues in listener callbacks, so
     * this returns as soon as the metadata request has been handed to the request handler.
     */
    public void download() {
        downloadStartTime = System.currentTimeMillis();
        try {
            // Opens the destination stream before any network call, so a file-system failure is
            // reported without touching the server.
            initTempFile();

            callAssetMetadataRequest(assetId, revision);

        } catch (IOException e) {
            LLog.w("DOWNLOAD", "FileDownloadTask - failed to create temporary file for download, taskId=%s", e, getTaskId());
            downloadManager.onError(this, e);
        }
    }

    /**
     * Called by AssetMetadataListener; stores the metadata that later sets the block count, the
     * progress total and the empty-file handling in closeResources.
     */
    protected void onAssetMetadataSuccess(FileRevisionMetadata metadata) {
        // A successful response ends any retry sequence, so a later block failure starts counting
        // again from zero.
        downloadRetryCount = 0;

        LLog.i("DOWNLOAD", "FileDownloadTask - onAssetMetadataSuccess taskId=%s", taskId);

        // check if download is canceled
        if (isCanceled()) {
            // download canceled, stop the download
            finalizeDownload(true);
            return;
        }

        fileRevisionMetadata = metadata;

        // for 0 size assets, there is no need to start block download requests
        if (fileRevisionMetadata.getNumBlocks() > 0){
            try {
                fileContentAppender = new FileContentAppender(fileRevisionMetadata, destinationFileStream);
            } catch (NoSuchAlgorithmException e) {
                LLog.e("DOWNLOAD", "FileDownloadTask - download skipped, taskId=%s", e, getTaskId());
                downloadManager.onError(this, e);
            }
            // request the first block
            downloadAsset = Asset.create(fileRevisionMetadata);
            sourceFilePath = downloadManager.getAssetManager().getDatabase().buildAssetPath(assetId, downloadAsset.getParentId()).getBytes();
            // Block numbering starts at 0; processDownloadedData then chains each next block.
            callBlockDownload(0);
        } else {
            finalizeDownload(false);
        }
    }
    public byte[] getSourceFilePath() {
        return sourceFilePath;
    }

    /**
     * Called by AssetMetadataListener. Specific HTTP statuses are handled first and set done;
     * anything left over is sorted by its underlying cause into a retry or a generic error.
     */
    protected void onAssetMetadataFailed(final SpiceException spiceException) {

        if (isCanceled()) {
            // download canceled, stop the download
            finalizeDownload(true);
            return;
        }

        // is it http error ?
        boolean done = false;
        if (spiceException.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException httpException = (HttpClientErrorException) spiceException.getCause();
            int status = httpException.getStatusCode().value();
            switch (status) {
                // A 403 is handled here only for the two pending-delete message codes; any other
                // 403 code leaves done false and falls through to the cause-based sorting below.
                case 403:
                    SimpleErrorResponse errorResponse = Utility.parseJson(httpException.getResponseBodyAsString(), SimpleErrorResponse.class);
                    String msgCode = errorResponse.getMessageCode();
                    // The device itself is pending deletion: the task is removed and its file
                    // deleted, and the background processor is asked to refresh device
                    // configuration notifications.
                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(msgCode)) {
                        done = true;
                        LLog.w("DOWNLOAD", "FileDownloadTask - onAssetMetadataFailed taskId=%s", spiceException, getTaskId());
                        onDownloadForbidden();
                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                    }
                    else if (SimpleErrorResponse.MessageCode.PENDING_DELETE_TARGET_DEVICE.getValue().equals(msgCode)) {
                        // The target device is pending deletion: same cleanup, then
                        // DownloadManager gets a message so that it can notify the user.
                        done = true;
                        LLog.w("DOWNLOAD", "FileDownloadTask - onAssetMetadataFailed taskId=%s", spiceException, getTaskId());
                        onDownloadForbidden();
                        Message message = Message.obtain();
                        message.what = Constants.SEND_PENDING_DELETE_TARGET_DEVICE;
                        downloadManager.sendMessage(message);
                    }
                    break;
                // A 400 is never retried; the parsed error message is only logged before the
                // generic error path deletes the file and reports.
                case 400:
                    SimpleErrorResponse simpleErrorResponse = Utility.parseJson(httpException.getResponseBodyAsString(), SimpleErrorResponse.class);
                    done = true;
                    LLog.e("DOWNLOAD", "FileDownloadTask - onAssetMetadataFailed, error message = %s", simpleErrorResponse.getErrorMsg());
                    handleError(spiceException);
                    break;
                // Expired token: refresh it, and on success send the same metadata request again;
                // the retry counter is not touched.
                case 401:
                    LLog.w("DOWNLOAD", "FileDownloadTask - onAssetMetadataFailed taskId=%s", spiceException, getTaskId());
                    done = true;
                    callRefreshToken(new Runnable() {
                        @Override
                        public void run() {
                            callAssetMetadataRequest(assetId, revision);
                        }
                    });

                    break;
                // Asset no longer exists on the server: a file-deleted notification message goes
                // to DownloadManager, and the partial local file is deleted.
                case 404:
                    done = true;
                    LLog.w("DOWNLOAD", "FileDownloadTask - onAssetMetadataFailed taskId=%s", spiceException, getTaskId());
                    // creates error for notification purposes
                    Message msg = FileDownloadUtil.createDownloadError(Constants.SEND_DOWNLOAD_FAILED_FILE_DELETED, Constants.SEND_DOWNLOAD_FAILED_FILE_DELETED, getAssetName());
                    downloadManager.onError(this, msg);
                    // removes pending download
                    closeResources(true);
                    break;
            }
        }
        // Statuses not matched above (for example 500) and non-HTTP failures arrive here.
        if (!done) {

            // Connection refused or timed out, unresolved hosts and non-handshake SSL errors count
            // as transient and are retried; every other access failure becomes a generic error.
            if (spiceException.getCause() instanceof ResourceAccessException) {
                ResourceAccessException resourceAccessException = (ResourceAccessException) spiceException.getCause();
                if (resourceAccessException.getCause() instanceof ConnectException) {
                    // "Connection timed out" or "Connection refused"
                    retryAssetMetadataRequestWithDelay(spiceException);
                } else if (resourceAccessException.getCause() instanceof UnknownHostException) {
                    // "No address associated with hostname" or "Host is unresolved"
                    retryAssetMetadataRequestWithDelay(spiceException);

                } else if (resourceAccessException.getCause() instanceof SSLException) {
                    // SSLHandshakeException is a subclass of SSLException, so it must be tested
                    // inside this branch to be excluded from the retry.
                    if (resourceAccessException.getCause() instanceof SSLHandshakeException) {
                        // this should be treated as generic error
                        downloadRetryCount = 0;
                        LLog.w("DOWNLOAD", "onAssetMetadataFailed: %s", spiceException, getTaskId());
                        handleError(resourceAccessException);
                    } else {
                        // will retry SSLExceptions...
                        retryAssetMetadataRequestWithDelay(spiceException);
                    }
                } else {
                    // suppose that all other exceptions should be treated as generic errors
                    downloadRetryCount = 0;
                    LLog.w("DOWNLOAD", "onAssetMetadataFailed: %s", spiceException, getTaskId());
                    handleError(spiceException);
                }
            } else {
                // RoboSpice exceptions
                if (spiceException instanceof NoNetworkException) {
                    // application is trying to perform a request but there is no network
                    retryAssetMetadataRequestWithDelay(spiceException);
                } else if (spiceException instanceof NetworkException) {
                    // there is a network but something went wrong
                    retryAssetMetadataRequestWithDelay(spiceException);
                } else {
                    // suppose that all other exceptions should be treated as generic errors
                    downloadRetryCount = 0;
                    LLog.w("DOWNLOAD", "onAssetMetadataFailed: %s", spiceException, getTaskId());
                    handleError(spiceException);
                }
            }
        }
    }

    /**
     * Trace with the limit of 5: failures 1 to 4 each sleep and resend, and failure 5 resets the
     * counter and reports the error, for 5 attempts in total.
     */
    private void retryAssetMetadataRequestWithDelay(final SpiceException spiceException) {
        downloadRetryCount += 1;
        if (downloadRetryCount < MAX_DOWNLOAD_RETRY_COUNT) {
            // retry download
            LLog.d("UPLOAD", "Retrying asset metadata request: %s count=%s", getTaskId(), downloadRetryCount);
            try {
                // Blocks the current thread for 2 seconds before resending; an interruption only
                // shortens the wait.
                Thread.sleep(DOWNLOAD_RETRY_DELAY);
            } catch (InterruptedException e) {
                // ignore interruption
            }
            callAssetMetadataRequest(assetId, revision);
        } else {
            // all retry attempts failed
            downloadRetryCount = 0;
            LLog.d("DOWNLOAD", "All retry attempts of asset matadata request failed: %s", spiceException, getTaskId());
            handleError(spiceException);
        }
    }

    /**
     * Called by DownloadBlockListener for each block. It picks the key used to decrypt the block:
     * the cached unwrapped backup workspace key under CMK, otherwise the wrapped backup workspace
     * key for the asset's device or the sync workspace key.
     */
    protected void onBlockDownloadSuccess(final int blockNumber, final byte[] blockData) {
        downloadRetryCount = 0;

        LLog.d("DOWNLOAD", "FileDownloadTask - onBlockDownloadSuccess taksId=%s blockNumber=%d", getTaskId(), blockNumber);

        // check if download is canceled
        if (isCanceled()) {
            // download canceled, stop the download
            finalizeDownload(true);
            return;
        }

        // append data to file
        try {
            // with CMK enabled, use the cached unwrapped backup workspace key
            if (isCMKEnabled()) {
                // Under CMK the key is looked up by the backup asset's device id, so this path
                // assumes a backup asset; for a sync asset getBackupAsset() is null and the
                // resulting exception goes to handleError below.
                UnwrappedKey fileRevisionKey = getCryptoKeyManager().getUnwrappedBackupWorkspaceKey(getBackupAsset().getDeviceId());
                if (fileRevisionKey == null) {
                    // key is not cached yet: keep the block and continue once the key is obtained from KMS
                    this.blockNumber = blockNumber;
                    // The block is parked here so that processPendingDownload can resume with the
                    // same block number and data once the key is available.
                    this.blockData = blockData;

                    // Registers this task with DownloadManager as the one waiting on the key.
                    downloadManager.setPendingDownloadTask(this);

                    // Without the KMS certificate no key can be obtained, so the download ends
                    // with a certificate error and the partial file is deleted.
                    if (!getCryptoKeyManager().isKMSCertificateSetupDone()) {
                        // report error due to missing KMS certificate
                        Message message = Message.obtain();
                        message.what = Constants.SEND_KMS_CERT_NOT_SETUP;
                        downloadManager.onError(this, message);
                        closeResources(true);
                    } else {
                        // start KMS thread to obtain the key for the pending download
                        getCryptoKeyManager().setPendingOperationType("download");
                        getCryptoKeyManager().setBackupAssetDeviceId(getBackupAsset().getDeviceId());
                        getCryptoKeyManager().startKMSThread();
                    }
                } else {
                    // The unwrapped key bytes are passed along inside a WrappedKey, and the CMK
                    // flag given to append decides how those bytes are used.
                    WrappedKey wrappedFileRevisionKey = new WrappedKey(fileRevisionKey.getKeyData());
                    processDownloadedData(blockNumber, blockData, wrappedFileRevisionKey);
                }
            } else {
                // get wrapped workspace key
                WrappedKey wrappedWorkspaceKey = isBackupAsset() ?
                    new WrappedKey(LynxContext.getAppContext().getWrappedBackupWorkspaceKey(
                            getBackupAsset().getDeviceId()).getKeyData()) :
                    new WrappedKey(LynxPreferences.getPreferences().getSyncWorkspaceKey());
                // Any failure while reading keys, including a missing backup workspace key for the
                // device, is caught below and ends the download through handleError.
                processDownloadedData(blockNumber, blockData, wrappedWorkspaceKey);
            }
        } catch (Exception e) {
            LLog.w("DOWNLOAD", "onBlockDownloadSuccess, failed to decrypt data, taskId=%s", e, getTaskId());
            handleError(e);
        }
    }

    /**
     * Decrypts and appends one block, updates progress, then either requests the next block or
     * finalizes. Example with 3 blocks: block 0 requests 1, block 1 requests 2, and block 2
     * computes nextBlock 3, which is not below 3, so the download finalizes.
     */
    private void processDownloadedData(final int blockNumber, final byte[] data, final WrappedKey wrappedKey) {

        try {
            final int decodedDataBytes;

            // append data to file
            decodedDataBytes = fileContentAppender.append(data, data.length, isBackupAsset(), isCMKEnabled(), wrappedKey);

            // increment downloaded data bytes
            downloadedDataBytes += decodedDataBytes;

            // Progress is reported after each block, counting decoded bytes against the metadata
            // size.
            notifyProgress();

            // start next block download request
            final int nextBlock = blockNumber + 1;
            if (nextBlock < getBlocksCount()) {
                callBlockDownload(nextBlock);
            } else {
                // all data blocks were processed successfully
                finalizeDownload(false);
            }
        } catch (IOException e) {
            // Write failures and decryption failures both end the download through handleError,
            // which deletes the partial file.
            LLog.w("DOWNLOAD", "FileDownloadTask - processDownloadedData, failed to append data, taskId=%s", e, getTaskId());
            handleError(e);
        } catch (Exception e) {
            LLog.w("DOWNLOAD", "processDownloadedData, failed to decrypt data, taskId=%s", e, getTaskId());
            handleError(e);
        }
    }

    /**
     * Resumes a block parked by onBlockDownloadSuccess, using the key obtained from KMS; it goes
     * on to the following blocks exactly as a normal block success would.
     */
    public void processPendingDownload(final UnwrappedKey fileRevisionKey) {
        WrappedKey wrappedFileRevisionKey = new WrappedKey(fileRevisionKey.getKeyData());
        processDownloadedData(blockNumber, blockData, wrappedFileRevisionKey);
    }

    /**
     * Ends a parked download when the key could not be obtained, deleting the partial file and
     * reporting the exception.
     */
    public void stopPendingDownload(Exception e) {
        LLog.w("DOWNLOAD", "stopPendingDownload, failed to decrypt data, taskId=%s", e, getTaskId());
        handleError(e);
    }

    /**
     * Called by DownloadBlockListener with the failed block number, so that a refresh or a retry
     * requests that same block again instead of restarting from block 0.
     */
    protected void onBlockDownloadFailed(final SpiceException spiceException, final int blockNumber) {

        if (isCanceled()) {
            // download canceled, stop the download
            finalizeDownload(true);
            return;
        }

        // is it http error ?
        boolean done = false;
        if (spiceException.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException httpException = (HttpClientErrorException) spiceException.getCause();
            int statusCode = httpException.getStatusCode().value();
            // Only 401, 409 and 403 are handled specially for blocks; a 404 or a 400 here goes on
            // to the cause-based sorting below.
            switch (statusCode) {
                case 401:
                    // token expired
                    LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                    done = true;
                    callRefreshToken(new Runnable() {
                        @Override
                        public void run() {
                            callBlockDownload(blockNumber);
                        }
                    });
                    break;
                // Conflict on the revision: a conflict notification replaces the usual error
                // report.
                case 409:
                    LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                    done = true;
                    onBlockDownloadConflict(httpException);
                    break;
                case 403:
                    SimpleErrorResponse simpleResp = Utility.parseJson(httpException.getResponseBodyAsString(), SimpleErrorResponse.class);
                    String messageCode = simpleResp.getMessageCode();
                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(messageCode)) {
                        done = true;
                        LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                        onDownloadForbidden();
                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                    }
                    else if (SimpleErrorResponse.MessageCode.PENDING_DELETE_TARGET_DEVICE.getValue().equals(messageCode)) {
                        done = true;
                        LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                        onDownloadForbidden();
                        Message message = Message.obtain();
                        message.what = Constants.SEND_PENDING_DELETE_TARGET_DEVICE;
                        downloadManager.sendMessage(message);
                    }
                    break;
            }
        }
        // Same classification as for the metadata request: transient network and SSL causes are
        // retried, SSL handshake failures and other causes end in a generic error.
        if (!done) {

            if (spiceException.getCause() instanceof ResourceAccessException) {
                ResourceAccessException resourceAccessException = (ResourceAccessException) spiceException.getCause();
                if (resourceAccessException.getCause() instanceof ConnectException) {
                    // "Connection timed out" or "Connection refused"
                    retryBlockDownloadWithDelay(spiceException, blockNumber);
                } else if (resourceAccessException.getCause() instanceof UnknownHostException) {
                    // "No address associated with hostname" or "Host is unresolved"
                    retryBlockDownloadWithDelay(spiceException, blockNumber);

                } else if (resourceAccessException.getCause() instanceof SSLException) {
                    if (resourceAccessException.getCause() instanceof SSLHandshakeException) {
                        // this should be treated as generic error
                        downloadRetryCount = 0;
                        LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                        handleError(resourceAccessException);
                    } else {
                        // will retry SSLExceptions...
                        retryBlockDownloadWithDelay(spiceException, blockNumber);
                    }
                } else {
                    // suppose that all other exceptions should be treated as generic errors
                    downloadRetryCount = 0;
                    LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                    handleError(spiceException);
                }
            } else {
                // RoboSpice exceptions
                if (spiceException instanceof NoNetworkException) {
                    // application is trying to perform a request but there is no network
                    retryBlockDownloadWithDelay(spiceException, blockNumber);
                } else if (spiceException instanceof NetworkException) {
                    // there is a network but something went wrong
                    retryBlockDownloadWithDelay(spiceException, blockNumber);
                } else {
                    // suppose that all other exceptions should be treated as generic erors
                    downloadRetryCount = 0;
                    LLog.w("DOWNLOAD", "FileDownloadTask - onBlockDownloadFailed taskId=%s", spiceException, getTaskId());
                    handleError(spiceException);
                }
            }
        }
    }

    /**
     * Same counting as the metadata retry; the counter is shared, so retries already spent in a
     * block sequence count only until the next success resets it.
     */
    private void retryBlockDownloadWithDelay(final SpiceException spiceException, final int blockNumber) {
        downloadRetryCount += 1;
        if (downloadRetryCount < MAX_DOWNLOAD_RETRY_COUNT) {
            // retry download
            LLog.d("DOWNLOAD", "Retrying block download: %s count=%s", getTaskId(), downloadRetryCount);
            try {
                Thread.sleep(DOWNLOAD_RETRY_DELAY);
            } catch (InterruptedException e) {
                // ignore interruption
            }
            // Requests the same block again; earlier blocks already written to the stream are
            // kept.
            callBlockDownload(blockNumber);
        } else {
            // all retry attempts failed
            downloadRetryCount = 0;
            LLog.d("DOWNLOAD", "All retry attempts of block download failed: %s blockNumber=%d", spiceException, getTaskId(), blockNumber);
            handleError(spiceException);
        }
    }

    /**
     * Sends a conflict message carrying the asset name and, when the body parsed, its message
     * code, then removes the task from the manager's list and deletes the partial file.
     */
    private void onBlockDownloadConflict(HttpClientErrorException e) {
        Message message = Message.obtain();
        message.what = Constants.SEND_DOWNLOAD_FAILED_CONFLICT;
        SimpleErrorResponse error = Utility.parseJson(e.getResponseBodyAsString(), SimpleErrorResponse.class);
        Bundle b = new Bundle();
        b.putString("assetName", assetName);
        // The message code is added only when the response body parsed, so consumers must handle a
        // bundle without it.
        if (error != null) {
            b.putString("messageCode", error.getMsgCode().getValue());
        }
        message.setData(b);
        downloadManager.sendMessage(message);
        downloadManager.removeDownloadTaskFromList(this);
        closeResources(true);
    }

    /**
     * Shared cleanup for both pending-delete cases: remove the task from the manager's list and
     * delete the partial file, with no onError call.
     */
    private void onDownloadForbidden() {
        downloadManager.removeDownloadTaskFromList(this);
        closeResources(true);
    }

    /**
     * The skip is registered before any byte is written, so the write done by this download is not
     * picked up as a local change.
     */
    private void initTempFile() throws IOException {
        destinationFileStream = createFile(isBackupAsset());
        // skip the modify event caused by writing the downloaded file
        handleOneModify(true);
    }

    /**
     * Builds the destination under the backup or sync downloads path and opens a stream that
     * truncates any existing file at that path.
     */
    private FileOutputStream createFile(boolean isBackupAsset) throws IOException {
        File downloadedFile = null;

        // get destination path
        String destDownloadFolder = (isBackupAsset) ? Utility.getDownloadsBackupPath(context) + File.separator :
            Utility.getDownloadsSyncPath(context) + File.separator;

        // construct the path of downloaded file
        File destDownloadFolderFile = new File(destDownloadFolder + Utility.getFolderFromAssetId(assetId));
        // mkdirs returns false both on failure and when the folder already exists, so exists()
        // tells the two apart; a real failure is only logged, and the stream opening below then
        // throws.
        if (!destDownloadFolderFile.mkdirs() && !destDownloadFolderFile.exists()) {
            LLog.w("DOWNLOAD",
                "FileDownloadTask - createFile, failed for: " + destDownloadFolderFile.getAbsolutePath() + " taskId=" + getTaskId());
        }

        // Stored in a field because closeResources rebuilds the same path to delete the file.
        destinationFilePath = Utility.createDownloadedFilePath(assetId, revision, assetName);
        downloadedFile = new File(destDownloadFolder + destinationFilePath);
        LLog.d("DOWNLOAD", "createFile, file prepared at: %s", downloadedFile);

        // A failure to open the file surfaces as an IOException to download(), which reports it
        // through onError.
        return new FileOutputStream(downloadedFile);
    }

    /**
     * Closes the output stream and, when the flag is true, deletes the downloaded file; every
     * cancel, error, conflict and forbidden path passes true.
     */
    protected void closeResources(boolean success) {
        Utility.safeClose(destinationFileStream);

        // for empty files, stop skipping the modify event
        if (this.fileRevisionMetadata != null && this.fileRevisionMetadata.getSize() == 0) {
            // An empty file receives no write, so the skip registered in initTempFile would never
            // be used up; it is removed here instead.
            handleOneModify(false);
        }

        // delete the downloaded file
        if (success) {
            // The path must match the one built in createFile, with the same backup or sync root
            // followed by destinationFilePath.
            String filePath = isBackupAsset() ? Utility.getDownloadsBackupPath(context) + File.separator :
                Utility.getDownloadsSyncPath(context) + File.separator;

            File downloadedFile = new File(filePath + destinationFilePath);
            // If the file was never created, the deletion fails, and this only logs a warning.
            if (!downloadedFile.delete()) {
                LLog.w("DOWNLOAD", "FileDownloadTask - closeResources failed to delete file=%s", downloadedFile.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null when the application context has no observer service; callers skip the modify
     * handling in that case.
     */
    private LynxObserverService getObserverService() {
        LynxObserverService observerService = null;
        if (null != context) {
            LynxContext lynxAppContext = (LynxContext) context.getApplicationContext();
            if (null != lynxAppContext) {
                observerService = lynxAppContext.getObserverService();
            }
        }
        return observerService;
    }

    /**
     * The file name is built from assetName, assetId and revision, so it must identify the same
     * file that createFile opened.
     */
    private void handleOneModify(boolean isStart) {
        // tell the observer service to skip (or stop skipping) one modify event for the downloaded file
        LynxObserverService observerService = getObserverService();
        if (null != observerService) {
            String folderPath = Utility.getFolderFromAssetId(assetId);
            String fileName = FileDownloadUtil.createFileName(assetName, assetId, revision);
            String type = isBackupAsset() ? "backup" : "sync";
            // The asset's folder is registered for observation before the skip is added or
            // removed.
            observerService.observeFolder(assetId, type);
            if (isStart) {
                observerService.skipOneModify(fileName, folderPath, type);
            } else {
                observerService.removeSkipOneModify(fileName, folderPath, type);
            }
        }
    }

    /**
     * A canceled download deletes its file and tells the manager directly; a finished one is
     * posted as a message to the background thread, which carries the task itself in obj.
     */
    private void finalizeDownload(boolean isCanceled) {
        LLog.d("DOWNLOAD", "FileDownloadTask - finalizeDownload taskId=%s", taskId);
        if (isCanceled) {
            closeResources(true);
            downloadManager.onCanceled(this);
        } else {
            Message message = Message.obtain();
            message.what = BackgroundProcessor.MSG_DOWNLOAD_FILE_FINISHED;
            message.obj = this;

            // delegate finalization to the background thread
            BackgroundHandler.getInstance().sendMessage(message);
        }
    }

    /**
     * Every generic failure deletes the partial file before reporting, so the manager never sees a
     * half-written file from a failed task.
     */
    private void handleError(Exception e) {
        closeResources(true);
        downloadManager.onError(this, e);
    }


    /**
     * Reports an integer percentage of decoded bytes out of the metadata size, for example 512 of
     * 2048 bytes gives 25.
     */
    private void notifyProgress() {
        // A size of 0 would divide by zero, so no progress is sent; this only happens if a
        // zero-size asset still reports blocks.
        if(fileRevisionMetadata.getSize() == 0){
            LLog.w("DOWNLOAD", "notifyProgress, failed to calculate progress, taskId=%s", getTaskId());
        } else {
            // Float arithmetic avoids long overflow when multiplying by 100, and the cast
            // truncates, so 99.9 percent is reported as 99.
            final int downloadProgress = (int) ((downloadedDataBytes * 100.0F)/(fileRevisionMetadata.getSize()));
            downloadManager.onProgress(this, downloadProgress);
        }
    }


    private void callAssetMetadataRequest(String assetId, long revision) {
        LLog.d("DOWNLOAD", "FileDownloadTask - callAssetMetadataRequest taskId=%s", taskId);
        AssetMetadataRequest assetMetadataRequest = new AssetMetadataRequest(assetId, String.valueOf(revision));
        AssetMetadataListener assetMetadataListener = new AssetMetadataListener(this);
        // Each call creates a new listener bound to this task; it routes the result to
        // onAssetMetadataSuccess or onAssetMetadataFailed.
        requestHandler.processRequest(assetMetadataRequest, assetMetadataListener);
    }

    private void callBlockDownload(int blockNumber) {
        LLog.d("DOWNLOAD", "FileDownloadTask - callBlockDownload taskId="+taskId+" blockuNumber="+blockNumber+" (blocksCount="+getBlocksCount()+")");
        // The listener keeps the block number so that the failure callback can retry that exact
        // block.
        DownloadBlockRequest blockRequest = new DownloadBlockRequest(getAssetId(), getRevision(), blockNumber);
        DownloadBlockListener blockListener = new DownloadBlockListener(this, blockNumber);
        requestHandler.processRequest(blockRequest, blockListener);
    }

    /**
     * Runs action only after a successful token refresh; a failed refresh ends the download unless
     * it was canceled meanwhile, in which case it finalizes as canceled.
     */
    private void callRefreshToken(final Runnable action) {
        LLog.d("DOWNLOAD", "FileDownloadTask - callRefreshToken");
        RefreshTokenHandler handler = RefreshTokenHandler.getRefreshTokenHandler();
        handler.tryRefreshToken(new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                if (isCanceled()) {
                    // download canceled, stop the download
                    finalizeDownload(true);
                    return;
                }
                handleError(e);
            }

            @Override
            public void onRequestSuccess(String s) {
                action.run();
            }
        });
    }

    /**
     * Only sets the flag; requests in flight continue, and the next callback that checks
     * isCanceled deletes the file and notifies the manager.
     */
    public void cancel() {
        LLog.d("DOWNLOAD", "FileDownloadTask - cancel taskId=%s", taskId);
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Returns 0 before metadata arrives, so no block chaining can happen until
     * fileRevisionMetadata is set.
     */
    private long getBlocksCount() {
        return fileRevisionMetadata != null ? fileRevisionMetadata.getNumBlocks() : 0;
    }

    protected FileRevisionMetadata getFileMetadata(){
        return fileRevisionMetadata;
    }

    protected String getAssetId() {
        return assetId;
    }

    protected long getRevision() {
        return revision;
    }

    protected String getAssetName() {
        return assetName;
    }

    protected String getTaskId() {
        return taskId;
    }

    protected long getDownloadStartTime() {
        return downloadStartTime;
    }

    protected String getFileSignature() {
        // The content signature comes from the appender, so it is empty for zero-block assets and
        // for any download that never got metadata.
        return  fileContentAppender != null ? fileContentAppender.getContentSignature() : "";
    }

    /**
     * Backup versus sync is decided only by whether backup asset data was passed to the
     * constructor.
     */
    public boolean isBackupAsset() {
        return backupAssetData != null;
    }

    // download asset is set when metadata request is successfully performed
    public Asset getDownloadAsset() {
        return downloadAsset;
    }

    public BackupAsset getBackupAsset() {
        return backupAssetData;
    }

    /**
     * Read from the policy manager each time, so a policy change during a download alters the key
     * path used for the following blocks.
     */
    private boolean isCMKEnabled() {
        return downloadManager.getPolicyManager().isCMKEnabledAsFeature();
    }

    private CryptoKeyManager getCryptoKeyManager() {
        return downloadManager.getPolicyManager().getCryptoKeyManager();
    }
}
