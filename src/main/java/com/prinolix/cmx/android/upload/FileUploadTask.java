/*
 * Uploads one file to the server in one of two ways and reports progress, errors and conflicts to
 * an UploadManager. In the block path, upload() starts an upload session. Each block read from the
 * entity's stream is then signed and encrypted and its metadata is sent. Its data is sent unless
 * the server answers SENDONCE, and after the last block a commit lists the uploaded blocks as
 * ranges. In the asset path, only the first block is read and sent in one asset request, and the
 * whole file is then copied locally under the returned asset id. Every request goes to the
 * TransferManager with a listener built around this task, and the protected on*Success and
 * on*Failure methods carry the flow on; they share currentBlock, uploadRetryCount, blocksData and
 * uploadId, so each step relies on the previous one having updated them.
 */
package com.prinolix.cmx.android.upload;

import android.util.Pair;
import android.util.SparseArray;

import com.prinolix.cmx.android.compression.LynxCompression;
import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.core.SyncManager;
import com.prinolix.cmx.android.crypto.CryptoKey;
import com.prinolix.cmx.android.exception.LynxException;
import com.prinolix.cmx.android.exception.LynxHttpException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.BlockMetadata;
import com.prinolix.cmx.android.network.models.BlockMetadataResponse;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.network.models.UploadFile;
import com.prinolix.cmx.android.notification.NotificationsManager;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.RestTemplateErrorHandler;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Holds the state of one upload session; upload() does not reset the counters, lists or maps, so
 * they reflect everything done since construction.
 */
public class FileUploadTask {
    private final static int UPLOAD_RETRY_DELAY =  2000; //milisec
    /**
     * The retry helpers pre-increment uploadRetryCount and compare with <, so a failing request is
     * resent at most four times and the fifth consecutive failure is reported as an error. The one
     * counter is shared by block, metadata and commit retries and is reset by each success
     * handler.
     */
    private final static int MAX_UPLOAD_RETRY_COUNT = 5;

    private final UploadEntity uploadEntity;
    /**
     * Response of the initiate request; it stays null in the asset path, which makes readBlock
     * fall back to DEFAULT_BLOCK_SIZE and makes notifyError and notifyConflict report an empty id.
     */
    private UploadFile uploadFile = null;

    private final TransferManager transferMgr;
    private final SyncManager syncManager;
    /**
     * Reusable read buffer, allocated on the first readBlock call with the block size known at
     * that moment and reused afterwards.
     */
    private byte[] blockData = null;
    private InputStream inputStream = null;
    private UploadManager uploadManager = null;
    /**
     * Raw length of the block last prepared for sending; notifyProgress adds it to the bytes of
     * the full blocks before it.
     */
    private long currentDataBlockSize;
    /**
     * Number of the block in flight; it keys blocksData and is advanced only in onBlockSuccess,
     * right after that number is recorded in blocksUploaded.
     */
    private int currentBlock = 0;
    private int uploadRetryCount = 0;
    private boolean isCanceled = false;
    private String uploadId = "";
    private String parentId = "";
    /**
     * Passed to callUploadCommit, where false makes the range list be rebuilt from blocksUploaded;
     * both commit paths set it to false first.
     */
    private boolean isSendOnce = true;

    /**
     * Block numbers confirmed as uploaded, in upload order; the commit compresses them into
     * ranges.
     */
    private final ArrayList<Integer> blocksUploaded = new ArrayList<>();
    private final List<Pair<Integer, Integer>> blockRangeElements = new ArrayList<>();
    /**
     * Encrypted bytes and full metadata of a block, keyed by block number, kept from its metadata
     * request until success or final failure so that a retry can resend without rereading the
     * stream.
     */
    private final SparseArray<BlockDataWrapper> blocksData = new SparseArray<>();
    /**
     * Directory of the local copy; the copy's file is named after uploadId, see getFileCopyPath.
     */
    private String fileCopyPath = null;
    private FileOutputStream fileCopyStream = null;
    private boolean wasFileCopied = false;

    /**
     * Only stores collaborators; no I/O happens until upload(). uploadManager and syncManager are
     * null-checked before use, so with either null the matching notifications or the conflict
     * refresh are skipped.
     */
    protected FileUploadTask(TransferManager transferMgr, UploadEntity uploadEntity, UploadManager uploadManager,
                             String fileCopyPath, SyncManager syncManager) {
        this.uploadEntity = uploadEntity;
        this.transferMgr = transferMgr;
        this.uploadManager = uploadManager;
        this.currentDataBlockSize = 0;
        this.fileCopyPath = fileCopyPath;
        this.syncManager = syncManager;
    }

    /**
     * parentId is kept for conflict reports and the asset request. If the stream cannot be opened
     * an error is reported and nothing more happens, because the rest is guarded by inputStream !=
     * null.
     */
    public void upload(String parentId, String assetId, boolean isAssetUpload) {
        this.parentId = parentId;
        try {
            inputStream = uploadEntity.getInputStream();
        } catch (FileNotFoundException e) {

            // A missing file is reported with one of two error codes depending on the asset
            // manager's flag, and the flag is reset here so it affects only this report.
            if (transferMgr.getAssetManager().isModifiedAssetDeleted()) {
                transferMgr.getAssetManager().resetModifiedAssetDeleted();
                LLog.w("UPLOAD", "Upload failed, failed to open stream. Retry from Briefcase.", e);
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_RETRY_FROM_BRIEFCASE));

            } else {
                LLog.w("UPLOAD", "Upload failed, failed to open stream.", e);
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_FILE_NOT_FOUND));
            }
        }

        if (inputStream != null) {
            try {
                LLog.d("UPLOAD", "Calculating signature and key...");
                // Must finish before any block is prepared, because prepareUploadDataAndCallAPI
                // reads the content key from the entity. Any exception in this try block,
                // including one from readBlock or from sending the initiate or asset request, is
                // reported as a signature calculation failure.
                uploadEntity.calculateContentSignatureAndKey(); // throws exception
                LLog.d("UPLOAD", "Calculating signature and key done, siganture=%s", uploadEntity.getContentSignature());

                uploadEntity.setAssetType("FILE");

                // The block path waits for the initiate response before reading anything; the
                // asset path reads one block with the default size and sends it at once.
                if (!isAssetUpload) {
                    callUploadInitiate(uploadEntity, parentId, assetId);

                } else {
                    prepareUploadDataAndCallAPI(isAssetUpload, readBlock(), assetId);
                }
            } catch (Exception e) {
                LLog.w("UPLOAD", "Failed to calculate content signature and key", e);
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_SIGNATURE_CALCULATION_FAILED));
            }
        }
    }

    /**
     * Ends the asset path: closes the source stream, takes the asset id from the response as
     * uploadId, copies the whole file in one pass through a fresh entity stream, then reports 100
     * percent before onPostCommit. When canceled, only the stream is closed.
     */
    protected void onUploadAssetSuccess(String assetId, String response) {
        LLog.i("UPLOAD", "onUploadAssetSuccess: response=" + response);
        closeResources();

        if (uploadManager != null && !isCanceled()) {
            uploadId = Utility.readAsset(response).getAssetId();
            fileCopyInit(false, uploadId);

            LLog.d("UPLOAD", "notifyProgress uploadId=%s progress=%d",
                    uploadId, 100);
            uploadManager.onProgress(uploadId, 100);
            uploadManager.onPostCommit(uploadId, response, uploadEntity);

        }
    }

    /**
     * Handles a failed asset request with the same unwrapping and status rules as
     * onInitiateFailure.
     */
    protected void onUploadAssetFailure(SpiceException spiceException) {
        boolean isProcessed = false;
        HttpHeaders httpHeaders = null;

        LLog.w("UPLOAD", "onUploadAssetFailure", spiceException);
        Throwable cause = null;

        // extract error response if exists
        // parse error code and handle known errors

        if (spiceException.getCause() instanceof ResourceAccessException) {
            // Only a ResourceAccessException wrapping a LynxHttpException yields a cause and
            // headers; anything else leaves cause null, so the error branch below reports the
            // SpiceException itself.
            ResourceAccessException resourceeException = (ResourceAccessException) spiceException.getCause();

            if (resourceeException.getCause() instanceof LynxHttpException) {
                LynxHttpException lynxHttpException = (LynxHttpException) resourceeException.getCause();
                cause = lynxHttpException.getCause();

                httpHeaders = lynxHttpException.getHttpHeaders();
            }
        }

        // Known client errors are handled only while not canceled: 409 refreshes sync changes
        // before the conflict is reported, 400 with PARENT_FOLDER_NOT_FOUND is reported as a
        // conflict, and 403 with PENDING_DELETE_DEVICE posts the device-config message and reports
        // no error. Other codes and message codes fall through to the error branch.
        if (cause instanceof HttpClientErrorException) {
            if (!isCanceled()) {
                HttpClientErrorException ex = (HttpClientErrorException) cause;

                RestTemplateErrorHandler.printException(ex, null, null, null);
                int statusCode = ex.getStatusCode().value();

                if (statusCode == 409) {
                    SimpleErrorResponse conflictResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);
                    SimpleErrorResponse.readConflictingHeaders(conflictResponse, httpHeaders);

                    LLog.w("UPLOAD", "onUploadAssetFailure Error: " + conflictResponse.getMessageCode());
                    callGetChanges(conflictResponse);
                    isProcessed = true;
                } else if (statusCode == 400) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PARENT_FOLDER_NOT_FOUND.getValue().equals(errorResponse.getMessageCode())) {
                        notifyConflict(errorResponse);
                        isProcessed = true;
                    }
                } else if (statusCode == 403) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errorResponse.getMessageCode())) {
                        LLog.w("UPLOAD", "onUploadAssetFailure Error: " + errorResponse.getMessageCode());

                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                        isProcessed = true;
                    }
                }
            }
        }

        // A canceled task reports RequestCancelledException wrapping the cause, which is null when
        // none was extracted; otherwise an extracted Exception cause is preferred over the
        // SpiceException.
        if (!isProcessed) {
            if (isCanceled()) {
                notifyError(new RequestCancelledException(cause));
            } else if (cause instanceof Exception) {
                notifyError((Exception) cause);
            } else {
                notifyError(spiceException);
            }
        }

    }

    /**
     * Only sets the flag; nothing in flight is stopped here. Later steps check it:
     * onInitiateSuccess, doNextBlockUpload, the metadata success handler and the block retry send
     * a cancel request, while in the asset path it only suppresses the success handling.
     */
    public void cancel() {
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * A null response or a missing upload id ends the upload with NO_UPLOAD_ID. Otherwise uploadId
     * is set first, because the cancel request, the copy file name and every later request use it;
     * a cancel that arrived during initiation is sent to the server instead of starting the block
     * loop.
     */
    protected void onInitiateSuccess(UploadFile uploadFile) {
        this.uploadFile = uploadFile;

        if (this.uploadFile == null) {
            notifyError(new LynxException(UploadManager.UPLOAD_ERROR_NO_UPLOAD_ID));
        } else {
            if (this.uploadFile.getUploadId() == null) {
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_NO_UPLOAD_ID));
            } else {
                uploadId = this.uploadFile.getUploadId();
                if (isCanceled()) {
                    callUploadCancel(uploadId);
                } else {
                    // The streaming copy is opened before the first block is read so that
                    // doNextBlockUpload can append each block as it is read.
                    fileCopyInit(true, uploadId);
                    doNextBlockUpload();
                }
            }
        }
    }

    /**
     * Streaming mode only opens the output for fileCopyBlock; the other mode copies and closes the
     * whole file right away.
     */
    private void fileCopyInit(boolean isStreaming, String fileName) {
        if (isStreaming) {
            try {
                // A file that cannot be created is only logged: fileCopyStream stays null,
                // fileCopyBlock then skips every block, and the upload itself goes on.
                fileCopyStream = new FileOutputStream(fileCopyPath + File.separator + fileName);
            } catch (FileNotFoundException e) {
                LLog.w("UPLOAD", "Failed to init file copy.", e);
            }
        } else {
            fileCopyRun(fileName);
            fileCopyFinish();
        }
    }

    /**
     * Copies the entity's content through a fresh stream from getInputStream, 2 KiB at a time,
     * separate from the upload stream that was closed before. On an I/O error the partial copy is
     * deleted by fileCopyFailed, which builds its path from uploadId; that matches fileName here
     * because onUploadAssetSuccess passes uploadId. The finally block closes both streams in every
     * case.
     */
    private void fileCopyRun(String fileName) {
        InputStream inStream = null;
        final byte[] buffer = new byte[2 * 1024];
        int bytesWritten;
        LLog.d("UPLOAD", "fileCopyRun: Copying file in one piece.");

        try {
            fileCopyStream = new FileOutputStream(fileCopyPath + File.separator + fileName);
            inStream = uploadEntity.getInputStream();

            LLog.d("UPLOAD", "fileCopyRun: Copying...");

            // read returns -1 at end of stream; a read of 0 bytes writes nothing and the loop goes
            // on.
            while ((bytesWritten = inStream.read(buffer)) > -1){
                fileCopyStream.write(buffer, 0, bytesWritten);
            }

            LLog.d("UPLOAD", "fileCopyRun: Copying finished.");
        } catch (FileNotFoundException e) {
            LLog.w("UPLOAD", "Failed to copy file.", e);
            fileCopyFailed();
        } catch (IOException e) {
            LLog.w("UPLOAD", "Failed to copy file.", e);
            fileCopyFailed();
        } finally {
            Utility.safeClose(fileCopyStream);
            fileCopyStream = null;
            Utility.safeClose(inStream);
        }
    }

    /**
     * Appends one raw block to the streaming copy; a null block (end of stream) and a missing
     * stream are ignored. A write error deletes the copy and nulls the stream, so later blocks are
     * skipped while the upload continues.
     */
    private void fileCopyBlock(byte[] block) {
        if (block != null && fileCopyStream != null) {
            try {
                fileCopyStream.write(block);
            } catch (IOException e) {
                LLog.w("UPLOAD", "File block copy failed.", e);
                fileCopyFailed();
            }
        }
    }

    /**
     * Closes the stream and deletes the local copy named after uploadId; if no such file exists it
     * only nulls the stream. A delete that fails is only logged. Called on copy errors, from
     * notifyError and after a confirmed cancel.
     */
    private void fileCopyFailed() {
        Utility.safeClose(fileCopyStream);
        File copy = new File(fileCopyPath + File.separator + uploadId);
        if (copy.exists()) {
            if (!copy.delete()) {
                LLog.e("UPLOAD", "Deleting of file failed, there might be still used space");
            }
        }
        fileCopyStream = null;
    }

    /**
     * Sets wasFileCopied and closes the streaming output; reached at end of stream in the block
     * path and after fileCopyRun in the asset path.
     */
    private void fileCopyFinish() {
        wasFileCopied = true;
        Utility.safeClose(fileCopyStream);
        fileCopyStream = null;
    }

    /**
     * Same unwrapping and status handling as onUploadAssetFailure, for the initiate request.
     * uploadFile is still null at this point, so notifyError and notifyConflict report an empty
     * id.
     */
    protected void onInitiateFailure(SpiceException spiceException) {
        boolean isProcessed = false;
        LLog.w("UPLOAD", "onInitiateFailure", spiceException);
        Throwable cause = null;
        HttpHeaders httpHeaders = null;

        // extract error response if exists
        // parse error code and handle known errors

        if (spiceException.getCause() instanceof ResourceAccessException) {
            ResourceAccessException resourceeException = (ResourceAccessException) spiceException.getCause();

            if (resourceeException.getCause() instanceof LynxHttpException) {
                LynxHttpException lynxHttpException = (LynxHttpException) resourceeException.getCause();
                cause = lynxHttpException.getCause();
                httpHeaders = lynxHttpException.getHttpHeaders();
            }
        }

        if (cause instanceof HttpClientErrorException) {
            if (!isCanceled()) {
                HttpClientErrorException ex = (HttpClientErrorException) cause;

                int statusCode = ex.getStatusCode().value();

                if (statusCode == 409) {
                    SimpleErrorResponse conflictResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);
                    SimpleErrorResponse.readConflictingHeaders(conflictResponse, httpHeaders);

                    LLog.w("UPLOAD", "onInitiateFailure: Error: " + conflictResponse.getMessageCode());
                    callGetChanges(conflictResponse);
                    isProcessed = true;
                } else if (statusCode == 400) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PARENT_FOLDER_NOT_FOUND.getValue().equals(errorResponse.getMessageCode())) {
                        notifyConflict(errorResponse);
                        isProcessed = true;
                    }
                } else if (statusCode == 403) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(ex.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errorResponse.getMessageCode())) {
                        LLog.w("UPLOAD", "onInitiateFailure Error: " + errorResponse.getMessageCode());

                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                        isProcessed = true;
                    }
                }
            }
        }

        if (!isProcessed) {
            if (isCanceled()) {
                notifyError(new RequestCancelledException(cause));
            } else if (cause instanceof Exception) {
                notifyError((Exception) cause);
            } else {
                notifyError(spiceException);
            }
        }

    }

    /**
     * Reached both after a sent block and after a SENDONCE answer. The wrapper is dropped because
     * no retry can need it now, the number is recorded for the commit, and currentBlock is
     * advanced before notifyProgress so that the progress formula counts this block;
     * doNextBlockUpload then reads the next block or commits.
     */
    protected void onBlockSuccess() {

        uploadRetryCount = 0;
        LLog.d("UPLOAD", "onBlockSuccess: %s block=%d", uploadId, currentBlock);

        // remove block data
        blocksData.remove(currentBlock);

        // add block to block list
        blocksUploaded.add(currentBlock++);

        notifyProgress();
        doNextBlockUpload();
    }

    /**
     * Unlike the initiate and asset handlers, this looks at the SpiceException's direct cause. A
     * 403 with PENDING_DELETE_DEVICE posts the device-config message and returns with neither an
     * error nor a retry, leaving the block's data in blocksData.
     */
    protected void onBlockFailure(SpiceException spiceException) {
        if (spiceException.getCause() instanceof HttpClientErrorException) {
            if (!isCanceled()) {

                HttpClientErrorException clientErrorException = (HttpClientErrorException) spiceException.getCause();
                int statusCode = clientErrorException.getStatusCode().value();

                if (statusCode == 403) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(clientErrorException.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errorResponse.getMessageCode())) {
                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                        uploadRetryCount = 0;

                        LLog.w("UPLOAD", "onBlockFailure: %s block=%d. Error message - %s.", spiceException, uploadId, currentBlock, errorResponse.getMessageCode());
                        return;
                    }
                }
            }
        }

        // Transient causes (connection refused, unknown host, SSL errors other than a failed
        // handshake, no network) resend the block; a failed handshake or any other cause resets
        // the counter and ends the upload with an error.
        if (spiceException.getCause() instanceof ResourceAccessException) {
            ResourceAccessException resourceeException = (ResourceAccessException) spiceException.getCause();

            if (resourceeException.getCause() instanceof ConnectException) {
                retryBlockUploadWithDelay(spiceException);
            } else if (resourceeException.getCause() instanceof UnknownHostException) {
                retryBlockUploadWithDelay(spiceException);
            } else if (resourceeException.getCause() instanceof SSLException) {
                if (resourceeException.getCause() instanceof SSLHandshakeException) {
                    uploadRetryCount = 0;
                    LLog.w("UPLOAD", "onBlockFailure: %s block=%d", spiceException, uploadId, currentBlock);
                    notifyError(resourceeException);
                } else {
                    retryBlockUploadWithDelay(spiceException);
                }
            } else {
                uploadRetryCount = 0;
                LLog.w("UPLOAD", "onBlockFailure: %s block=%d", spiceException, uploadId, currentBlock);
                notifyError(spiceException);
            }
        } else if (spiceException instanceof NoNetworkException) {
            retryBlockUploadWithDelay(spiceException);
        } else {
            uploadRetryCount = 0;
            LLog.w("UPLOAD", "onBlockFailure: %s block=%d", spiceException, uploadId, currentBlock);
            notifyError(spiceException);
        }
    }

    /**
     * Sleeps on the calling thread for UPLOAD_RETRY_DELAY, ignoring interrupts, then resends only
     * the block data kept in blocksData; the metadata step is not repeated. The cancel check comes
     * after the sleep, so a cancel made during the wait sends a cancel request instead. Example:
     * failures one to four each resend the block; the fifth makes the counter 5 and reports the
     * error.
     */
    private void retryBlockUploadWithDelay(SpiceException spiceException) {
        if (++uploadRetryCount < MAX_UPLOAD_RETRY_COUNT) {
            LLog.d("UPLOAD", "Retrying upload block: %s block=%d count=%s", uploadId, currentBlock, uploadRetryCount);

            try {
                Thread.sleep(UPLOAD_RETRY_DELAY);
            } catch (InterruptedException e) {/* NOP */}

            BlockDataWrapper wrapper = blocksData.get(currentBlock);

            // With no stored wrapper there is nothing to resend, so the upload ends with
            // IllegalStateException.
            if (wrapper == null) {
                LLog.e("UPLOAD", "onBlockMetadataSuccess: %s block=%d, no data for BlockDataWrapper", uploadId, currentBlock);
                notifyError(new IllegalStateException("no data for BlockDataWrapper"));
                return;
            }

            if (isCanceled()) {
                callUploadCancel(uploadId);
            } else {
                callUploadBlock(uploadId, wrapper.encryptedBlockData, wrapper.metadata);
            }

        } else {
            uploadRetryCount = 0;
            LLog.d("UPLOAD", "All retry attempts of upload block failed: %s block=%d", spiceException, uploadId, currentBlock);
            notifyError(spiceException);
        }
    }

    /**
     * Decides whether the block's data must be sent. A missing wrapper, a null list of upload
     * types or a list whose size is not exactly one ends the upload with IllegalStateException;
     * SENDONCE counts the block as uploaded without sending its data, and any other type sends the
     * encrypted data kept in blocksData.
     */
    protected void onBlocksMetadataUploadSuccess(BlockMetadataResponse blockMetadataResponse) {
        uploadRetryCount = 0;

        LLog.d("UPLOAD", "onBlockMetadataSuccess: %s block=%d", uploadId, currentBlock);

        BlockDataWrapper wrapper = blocksData.get(currentBlock);

        if (wrapper == null) {
            LLog.e("UPLOAD", "onBlockMetadataSuccess: %s block=%d, no data for BlockDataWrapper", uploadId, currentBlock);
            notifyError(new IllegalStateException("no data for BlockDataWrapper"));
            return;

        } else {
            if (isCanceled()) {
                callUploadCancel(uploadId);
            } else {
                //call upload block or send once
                if (blockMetadataResponse.getBlockUploadTypes() != null) {
                    if (blockMetadataResponse.getBlockUploadTypes().size() != 1) {
                        LLog.e("UPLOAD", "onBlockMetadataSuccess: %s block=%d, size of upload types=%d",
                                uploadId, currentBlock, blockMetadataResponse.getBlockUploadTypes().size());
                        notifyError(new IllegalStateException("size of upload types != 1"));
                    } else {
                        String uploadType = blockMetadataResponse.getBlockUploadTypes().get(0).getUploadType();
                        if ("SENDONCE".equals(uploadType)) {
                            onBlockSuccess();
                        } else {
                            callUploadBlock(uploadId, wrapper.encryptedBlockData, wrapper.metadata);
                        }
                    }
                } else {
                    LLog.e("UPLOAD", "onBlockMetadataSuccess: %s block=%d, no block upload types", uploadId, currentBlock);
                    notifyError(new IllegalStateException("no block upload types"));
                }
            }
        }
    }

    /**
     * Mirrors onBlockFailure, but its retries resend the metadata request, and failures that are
     * not retried go through notifyBlockMetdataUploadFailure.
     */
    protected void onBlockMetdataUploadFailure(SpiceException spiceException) {
        if (spiceException.getCause() instanceof HttpClientErrorException) {
            if (!isCanceled()) {

                HttpClientErrorException clientErrorException = (HttpClientErrorException) spiceException.getCause();
                int statusCode = clientErrorException.getStatusCode().value();

                if (statusCode == 403) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(clientErrorException.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errorResponse.getMessageCode())) {
                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                        uploadRetryCount = 0;

                        LLog.w("UPLOAD", "onBlockMetadataFailure: %s block=%d. Error message - %s.", spiceException, uploadId, currentBlock, errorResponse.getMessageCode());
                        return;
                    }
                }
            }
        }

        if (spiceException.getCause() instanceof ResourceAccessException) {
            ResourceAccessException resourceeException = (ResourceAccessException) spiceException.getCause();

            if (resourceeException.getCause() instanceof ConnectException) {
                retryBlockMetadataUploadWithDelay(spiceException);
            } else if (resourceeException.getCause() instanceof UnknownHostException) {
                retryBlockMetadataUploadWithDelay(spiceException);
            } else if (resourceeException.getCause() instanceof SSLException) {
                if (resourceeException.getCause() instanceof SSLHandshakeException) {
                    uploadRetryCount = 0;
                    LLog.w("UPLOAD", "onBlockMetadataFailure: %s block=%d", spiceException, uploadId, currentBlock);
                    notifyError(resourceeException);
                } else {
                    retryBlockMetadataUploadWithDelay(spiceException);
                }
            } else {
                notifyBlockMetdataUploadFailure(spiceException);
            }
        } else if (spiceException instanceof NoNetworkException) {
            retryBlockMetadataUploadWithDelay(spiceException);
        } else {
            notifyBlockMetdataUploadFailure(spiceException);
        }
    }

    /**
     * Resets the retry counter and drops this block's wrapper before reporting; notifyError then
     * clears the rest of blocksData as well.
     */
    private void notifyBlockMetdataUploadFailure(SpiceException spiceException) {

        uploadRetryCount = 0;
        LLog.w("UPLOAD", "onBlockMetadataFailure: %s block=%d", spiceException, uploadId, currentBlock);

        // remove block data
        blocksData.remove(currentBlock);

        notifyError(spiceException);

    }

    /**
     * Rebuilds the metadata request from the stored wrapper: block number, raw signature, block
     * signature, key and raw size come from its metadata, and the data size is the length of the
     * stored encrypted bytes. callUploadBlockMetadata puts a new wrapper under the same block
     * number, replacing the old one.
     */
    private void retryBlockMetadataUploadWithDelay(SpiceException spiceException) {

        if (++uploadRetryCount < MAX_UPLOAD_RETRY_COUNT) {
            LLog.d("UPLOAD", "Retrying upload block metadata: %s block=%d count=%s", uploadId, currentBlock, uploadRetryCount);

            try {
                Thread.sleep(UPLOAD_RETRY_DELAY);
            } catch (InterruptedException e) {/* NOP */
            }

            BlockDataWrapper wrapper = blocksData.get(currentBlock);

            callUploadBlockMetadata(uploadId, wrapper.metadata.getBlockNumber(), wrapper.metadata.getRawSignature(),
                    wrapper.encryptedBlockData, wrapper.metadata.getBlockSignature(), wrapper.metadata.getBlockKey(), wrapper.metadata.getRawDataSize(), wrapper.encryptedBlockData.length);
        } else {
            uploadRetryCount = 0;
            LLog.d("UPLOAD", "All retry attempts of upload block matadata failed: %s block=%d", spiceException, uploadId, currentBlock);

            // remove block data
            blocksData.remove(currentBlock);

            notifyError(spiceException);
        }
    }

    /**
     * Final step of the block path: closes the source stream and reports 100 percent, a value
     * notifyProgress never sends, before onPostCommit. The cancel flag is not consulted here.
     */
    protected void onCommitSuccess(String response) {
        uploadRetryCount = 0;

        LLog.i("UPLOAD", "onCommitSuccess: %s", uploadId);
        closeResources();

        if (uploadManager != null) {
            uploadManager.onProgress(uploadId, 100);
            uploadManager.onPostCommit(uploadId, response, uploadEntity);
        }
    }

    /**
     * A 409 is reported as a conflict at once, without the sync refresh that the initiate and
     * asset handlers do first; 400 and 403 follow the same message-code rules as those handlers.
     */
    protected void onCommitFailure(SpiceException spiceException) {
        boolean isProcessed = false;

        if (spiceException.getCause() instanceof HttpClientErrorException) {
            if (!isCanceled()) {
                HttpClientErrorException clientErrorException = (HttpClientErrorException) spiceException.getCause();

                int statusCode = clientErrorException.getStatusCode().value();

                if (statusCode == 409) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(clientErrorException.getResponseBodyAsString(), SimpleErrorResponse.class);
                    LLog.d("UPLOAD", "onCommitFailure: %s, Error: %s", uploadId, errorResponse.getMessageCode());

                    notifyConflict(errorResponse);
                    isProcessed = true;

                } else if (statusCode == 400) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(clientErrorException.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PARENT_FOLDER_NOT_FOUND.getValue().equals(errorResponse.getMessageCode())) {
                        LLog.d("UPLOAD", "onCommitFailure: %s, Error: %s", uploadId, errorResponse.getMessageCode());
                        notifyConflict(errorResponse);
                        isProcessed = true;
                    }
                } else if (statusCode == 403) {
                    SimpleErrorResponse errorResponse = Utility.parseJson(clientErrorException.getResponseBodyAsString(), SimpleErrorResponse.class);

                    if (SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errorResponse.getMessageCode())) {
                        LLog.w("UPLOAD", "onCommitFailure Error: " + errorResponse.getMessageCode());

                        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
                        isProcessed = true;
                    }
                }
            }
        }

        if (!isProcessed) {
            if (isCanceled()) {
                notifyError(new RequestCancelledException(spiceException));
            } else if (spiceException.getCause() instanceof ResourceAccessException) {
                ResourceAccessException resourceeException = (ResourceAccessException) spiceException.getCause();

                if (resourceeException.getCause() instanceof ConnectException) {
                    retryUploadCommitWithDelay(spiceException);
                } else if (resourceeException.getCause() instanceof UnknownHostException) {
                    retryUploadCommitWithDelay(spiceException);
                } else if (resourceeException.getCause() instanceof SSLException) {
                    if (resourceeException.getCause() instanceof SSLHandshakeException) {
                        uploadRetryCount = 0;
                        LLog.w("UPLOAD", "onCommitFailure: %s", spiceException, uploadId);
                        notifyError(resourceeException);
                    } else {
                        retryUploadCommitWithDelay(spiceException);
                    }
                } else {
                    uploadRetryCount = 0;
                    LLog.w("UPLOAD", "onCommitFailure: %s", spiceException, uploadId);
                    notifyError(spiceException);
                }
            } else if (spiceException instanceof NoNetworkException) {
                retryUploadCommitWithDelay(spiceException);
            } else {
                uploadRetryCount = 0;
                LLog.w("UPLOAD", "onCommitFailure: %s", spiceException, uploadId);
                notifyError(spiceException);
            }
        }
    }

    /**
     * Same counter and delay as the block retries. The commit is rebuilt through doUploadCommit,
     * so the content key is wrapped again with the current preference keys and the ranges are
     * recomputed from blocksUploaded.
     */
    private void retryUploadCommitWithDelay(SpiceException spiceException) {

        if (++uploadRetryCount < MAX_UPLOAD_RETRY_COUNT) {
            LLog.d("UPLOAD", "Retrying upload commit: %s count=%s", uploadId, uploadRetryCount);

            try {
                Thread.sleep(UPLOAD_RETRY_DELAY);
            } catch (InterruptedException e) {/* NOP */}

            isSendOnce = false;

            doUploadCommit(isSendOnce);

        } else {
            uploadRetryCount = 0;
            LLog.d("UPLOAD", "All retry attempts of upload commit failed: %s", spiceException, uploadId);

            notifyError(spiceException);
        }
    }

    /**
     * Runs after the server confirms a cancel: closes the source stream and deletes the partial
     * copy; the UploadManager is not notified here.
     */
    protected void onCancelSuccess() {
        LLog.i("UPLOAD", "onCancelSuccess: %s", uploadId);
        closeResources();
        fileCopyFailed();
    }

    /**
     * A failed cancel goes through notifyError, which also closes the stream and deletes the copy.
     */
    protected void onCancelFailure(SpiceException spiceException) {
        LLog.w("UPLOAD", "onCancelFailure: %s", spiceException, uploadId);
        notifyError(spiceException);
    }

    /**
     * Wraps the entity's content key with the user key and sync workspace key from preferences and
     * sends the commit. If either key is null or wrapping throws, the upload ends with
     * UPLOAD_ERROR_GENERIC and no commit is sent.
     */
    private void doUploadCommit(boolean isSendOnce) {
        final CryptoKey contentKey = uploadEntity.getContentKey();

        try {
            String ownerKey = LynxPreferences.getPreferences().getUserKey();
            String workspaceKey = LynxPreferences.getPreferences().getSyncWorkspaceKey();

            if (ownerKey != null && workspaceKey != null ) {
                String encryptedContentKey = FileUploadUtil.wrapContentKey(ownerKey, workspaceKey, contentKey);
                callUploadCommit(uploadId, blocksUploaded, encryptedContentKey, isSendOnce);
            } else {
                LLog.w("UPLOAD","Failed to call commit. Required keys for wraping content key are missing.");
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_GENERIC));
            }
        } catch (Exception e) {
            LLog.w("UPLOAD","Failed to call commit (wraping content key).", e);
            notifyError(new LynxException(UploadManager.UPLOAD_ERROR_GENERIC));
        }
    }

    /**
     * Derives what one block needs: the raw signature of the plain bytes, the encrypted bytes and
     * their signature, and a block key from the plain bytes and content key. blockNumber takes
     * currentBlock now, so the request and the blocksData entry both carry this block's number. In
     * the asset path the content key is also wrapped and everything goes in one request; otherwise
     * only the metadata request is sent and the data waits in blocksData.
     */
    private void prepareUploadDataAndCallAPI(boolean isAssetUpload, byte[] readBlock, String assetId){
        try {
            final int blockNumber = currentBlock;
            final String rawSignature = FileUploadUtil.calculateRawSignature(readBlock);
            final byte[] encryptedBlockData = FileUploadUtil.encryptBlockData(readBlock);
            final String blockSignature = FileUploadUtil.calculateBlockSignature(encryptedBlockData);
            final CryptoKey contentKey = uploadEntity.getContentKey();
            final String encryptedBlockKey = FileUploadUtil.encryptBlockKey(readBlock, contentKey);
            // Kept for notifyProgress; a null block counts as zero bytes.
            currentDataBlockSize = readBlock != null? readBlock.length : 0;

            if (isAssetUpload) {
                String ownerKey = LynxPreferences.getPreferences().getUserKey();
                String workspaceKey = LynxPreferences.getPreferences().getSyncWorkspaceKey();

                if (ownerKey != null && workspaceKey != null ) {
                    final String wrappedContentKey = FileUploadUtil.wrapContentKey(ownerKey, workspaceKey, contentKey);
                    callUploadAssetForFile(uploadEntity, parentId, assetId, blockNumber, rawSignature,
                            blockSignature, wrappedContentKey, encryptedBlockKey, encryptedBlockData);
                } else {
                    LLog.w("UPLOAD","Failed to upload. Required keys for wraping content key are missing.");
                    notifyError(new LynxException(UploadManager.UPLOAD_ERROR_GENERIC));
                }
            } else {
                callUploadBlockMetadata(uploadId, blockNumber, rawSignature, encryptedBlockData,
                        blockSignature, encryptedBlockKey, readBlock.length, encryptedBlockData.length);
            }

        } catch (Exception e) {
            // Every failure in this method, not only signature work, is reported as a signature
            // calculation failure.
            LLog.w("UPLOAD", "Failed to calculate content signature and key", e);
            notifyError(new LynxException(UploadManager.UPLOAD_ERROR_SIGNATURE_CALCULATION_FAILED));
        }
    }

    /**
     * Drives the block loop: each call reads one block, appends it to the local copy, and either
     * sends its metadata or, at end of stream, closes the copy and commits. A cancel seen here
     * sends a cancel request instead of reading. Exceptions that reach this method, such as a
     * failed read or an invalid block size, send a cancel request and report UPLOAD_ERROR_GENERIC.
     */
    private void doNextBlockUpload() {
        if (isCanceled()) {
            callUploadCancel(uploadId);
        } else {
            try {
                final byte[] readBlock = readBlock();
                // The copy happens before the end check; fileCopyBlock ignores null, so the final
                // call writes nothing.
                fileCopyBlock(readBlock);

                if (readBlock == null) {
                    fileCopyFinish();
                    isSendOnce = false;
                    doUploadCommit(isSendOnce);
                } else {
                    prepareUploadDataAndCallAPI(false, readBlock, "");
                }
            } catch (IOException e) {
                LLog.w("UPLOAD", "Failed to do next block upload.", e);
                callUploadCancel(uploadId);
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_GENERIC));
            } catch (Exception e) {
                LLog.w("UPLOAD", "Failed to do next block upload.", e);
                callUploadCancel(uploadId);
                notifyError(new LynxException(UploadManager.UPLOAD_ERROR_GENERIC));
            }
        }
    }

    /**
     * Returns the next chunk of the upload stream as a new array trimmed to the bytes read, or
     * null when readFromStream reports -1. The shared buffer is sized on first use from the
     * initiate response's block size, or DEFAULT_BLOCK_SIZE with no response; a null or
     * non-positive size throws. Example: with a block size of 1000 and a read of 300 bytes, a
     * 300-byte copy is returned and the buffer is kept for the next call.
     */
    private byte[] readBlock() throws IOException, LynxException {
        int readBytes;
        Integer blockSize;

        if (blockData == null) {
            if (uploadFile != null) {
                blockSize = uploadFile.getBlockSize();
            } else {
                blockSize = UploadEntity.DEFAULT_BLOCK_SIZE;
            }

            if (blockSize != null && blockSize > 0) {
                blockData = new byte[blockSize];
            } else {
                throw new LynxException(UploadManager.UPLOAD_ERROR_FAILED_TO_READ_FILE);
            }
        }

        readBytes = FileUploadUtil.readFromStream(blockData, inputStream);

        if (readBytes == -1) {
            return null;
        }

        byte[] result = new byte[readBytes];
        System.arraycopy(blockData, 0, result, 0, readBytes);
        return result;
    }

    /**
     * Called only from onBlockSuccess, after currentBlock was advanced, and only in the block
     * path, where uploadFile supplies the block size.
     */
    private void notifyProgress() {
        if (uploadManager != null && !isCanceled()) {
            // Progress is kept below 100 until the commit completes.
            long uploadSize = uploadEntity.getSize();
            // Full blocks before the last one plus the last block's raw size. Example: size 2500,
            // block size 1000; after block 0, currentBlock is 1, so sent = 0*1000 + 1000 and
            // progress = 100/2500*1000 = 40; after block 2 of 500 bytes, sent = 2*1000 + 500 =
            // 2500, giving 100, which is lowered to 99 below.
            long sentBytes = (long) (currentBlock - 1) * uploadFile.getBlockSize() + currentDataBlockSize;
            int progress;

            // The double result is truncated by the int cast; an entity size of zero or less gives
            // 100, which then becomes 99.
            if (uploadSize > 0) {
               progress = (int) (100 / (double ) uploadSize * sentBytes);
            } else {
                progress = 100;
            }

            if (progress == 100) {
                progress = 99;
            }

            LLog.d("UPLOAD", "notifyProgress uploadId=%s progress=%d",
                    uploadId, progress);

            uploadManager.onProgress(uploadId, progress);
        }
    }

    /**
     * Common exit for failures: reports to the manager, with an empty id when initiation never
     * succeeded, then closes the source stream, deletes the partial copy and drops all pending
     * block data. No cancel request is sent from here.
     */
    private void notifyError(Exception e) {
        if (uploadManager != null) {
            String id = (uploadFile != null) ? uploadId : "";
            uploadManager.onError(id, e);
        }

        closeResources();
        fileCopyFailed();
        blocksData.clear();
    }

    /**
     * Hands the parsed error, the entity and parentId to the manager; the stream, the copy and the
     * block data are left as they are.
     */
    private void notifyConflict(SimpleErrorResponse simpleErrorResponse) {
        if (uploadManager != null) {
            String id = (uploadFile != null) ? uploadId : "";
            uploadManager.onConflict(id, simpleErrorResponse, uploadEntity, parentId);
        }
    }

    /**
     * Sends the first block together with the wrapped content key in one request;
     * UploadAssetListener gets this task for the outcome.
     */
    private void callUploadAssetForFile(UploadEntity uploadEntity, String parentId, String assetId, int blockNumber, String rawSignature,
                                        String blockSignature, String contentKey, String blockKey, byte[] data) {
        LLog.i("UPLOAD", "callUploadAssetForFile: file=%s", uploadEntity.getName());
        UploadAssetRequest request = new UploadAssetRequest(uploadEntity, parentId, assetId, blockNumber, rawSignature, blockSignature, contentKey, blockKey, data);
        UploadAssetListener listener = new UploadAssetListener(this);

        transferMgr.execute(request, listener);
    }

    /**
     * Starts the block path; onInitiateSuccess or onInitiateFailure continues it with the
     * response.
     */
    private void callUploadInitiate(UploadEntity uploadEntity, String parentId, String assetId) {
        LLog.i("UPLOAD", "callUploadInitiate file=%s", uploadEntity.getName());
        UploadInitiateRequest request = new UploadInitiateRequest(uploadEntity, parentId, assetId);
        UploadInitiateListener listener = new UploadInitiateListener(this);

        transferMgr.execute(request, listener);
    }

    /**
     * Refreshes sync changes and only then reports the conflict; a failed refresh is reported as
     * an error instead. With a null syncManager neither a conflict nor an error is reported.
     */
    private void callGetChanges(final SimpleErrorResponse conflictResponse) {
        LLog.i("UPLOAD", "callGetChanges file=%s", uploadEntity.getName());

        if (syncManager != null) {
            syncManager.callGetSyncChanges(new SyncManager.GetSyncChangeListener() {
                @Override
                public void onSuccess() {
                    LLog.d("UPLOAD", "callGetChanges.onSuccess() file=%s", uploadEntity.getName());
                    FileUploadTask.this.notifyConflict(conflictResponse);
                }

                @Override
                public void onFailed(SpiceException exception) {
                    LLog.d("UPLOAD", "callGetChanges.onFailed() file=%s", uploadEntity.getName());
                    FileUploadTask.this.notifyError(exception);
                }
            }, NotificationsManager.CHECK_UPLOAD_CONFLICT);
        }
    }

    /**
     * Sends the encrypted bytes with the full metadata kept from the metadata step; the first
     * request argument is an empty string.
     */
    private void callUploadBlock(String uploadId, byte[] blockData, BlockMetadata metadata) {

        LLog.d("UPLOAD", "callUploadBlock uploadId=%s block=%d size=%d",
                uploadId, metadata.getBlockNumber(), blockData.length);

        UploadBlockRequest request = new UploadBlockRequest("", uploadId, blockData, metadata);
        UploadBlockListener listener = new UploadBlockListener(this);

        transferMgr.execute(request, listener);
    }

    /**
     * Builds two BlockMetadata objects: the request one carries only key, number and the raw
     * signature with type SHA1, while the stored one also holds the encrypted data's signature,
     * both sizes and the compression type for the later block upload.
     */
    private void callUploadBlockMetadata(String uploadId, int blockNumber,
                                         String rawSignature, byte[] encryptedBlockData, String blockSignature, String blockKey, long rawDataSize, long dataSize){

        LLog.d("UPLOAD", "callUploadBlockMetadata uploadId=%s block=%d size=%d",
                this.uploadId, blockNumber, encryptedBlockData.length);

        BlockMetadata blockMetadataRequest = new BlockMetadata();
        blockMetadataRequest.setBlockKey(blockKey);
        blockMetadataRequest.setBlockNumber(blockNumber);
        blockMetadataRequest.setRawSignature(rawSignature);
        blockMetadataRequest.setRawSignatureType("SHA1");

        BlockMetadata metadataWrapper = new BlockMetadata();
        metadataWrapper.setBlockKey(blockKey);
        metadataWrapper.setBlockNumber(blockNumber);
        metadataWrapper.setRawSignature(rawSignature);
        metadataWrapper.setRawSignatureType("SHA1");

        metadataWrapper.setBlockSignature(blockSignature);
        metadataWrapper.setBlockSignatureType("SHA1");
        metadataWrapper.setDataSize(dataSize);
        metadataWrapper.setRawDataSize(rawDataSize);
        metadataWrapper.setCompressionType(LynxCompression.COMPRESSION_TYPE);

        List<BlockMetadata> blockMetadataRequestList = new ArrayList<BlockMetadata>();
        blockMetadataRequestList.add(blockMetadataRequest);

        UploadBlockMetadataRequest request = new UploadBlockMetadataRequest(uploadId, blockMetadataRequestList);
        UploadBlockMetadataListener listener = new UploadBlockMetadataListener(this);

        BlockDataWrapper wrapper = new BlockDataWrapper();
        wrapper.metadata = metadataWrapper;
        wrapper.encryptedBlockData = encryptedBlockData;
        // Stored before the request runs so the entry is present when its outcome is handled; put
        // replaces any wrapper already stored under this number, which a metadata retry relies on.
        blocksData.put(blockNumber, wrapper);

        transferMgr.execute(request, listener);
    }

    /**
     * The range list is rebuilt only when isSendOnce is false; otherwise the pairs from the
     * previous build are sent again.
     */
    private void callUploadCommit(String uploadId, ArrayList<Integer> blocks, String wrappedKey, boolean isSendOnce) {

        LLog.i("UPLOAD", "callUploadCommit uploadId=%s", uploadId);

        if (!isSendOnce) {
            createUploadBlockRangeElementsList(blocks);
        }

        UploadCommitRequest request = new UploadCommitRequest(uploadId, blockRangeElements, wrappedKey);
        UploadCommitListener listener = new UploadCommitListener(this);

        transferMgr.execute(request, listener);
    }

    /**
     * Compresses block numbers into inclusive (start, stop) pairs, clearing the list first; an
     * empty list gives no pairs. Example with blocks 0,1,2,5,6: the first pass sees 0 again, 1 and
     * 2 extend the range to 2, 5 is not 2 + 1 so (0,2) is stored and a new range starts at 5, 6
     * extends it, and the final add stores (5,6).
     */
    private void createUploadBlockRangeElementsList(ArrayList<Integer> blocks) {
        blockRangeElements.clear();
        if (blocks.size() != 0) {
            int startVal = blocks.get(0);
            int stopVal = blocks.get(0);

            for (Integer currentVal : blocks) {

                if (startVal == stopVal) {
                    stopVal = currentVal;
                } else if (currentVal == stopVal + 1) {
                    stopVal = currentVal;
                } else {
                    blockRangeElements.add(new Pair<>(startVal, stopVal));
                    startVal = currentVal;
                    stopVal = currentVal;
                }
            }

            blockRangeElements.add(new Pair<>(startVal, stopVal));
        }
    }

    /**
     * Asks the server to drop the session; onCancelSuccess or onCancelFailure handles the answer.
     */
    private void callUploadCancel(String uploadId) {
        LLog.i("UPLOAD", "callUploadCancel uploadId=%s", uploadId);
        UploadCancelRequest request = new UploadCancelRequest(uploadId);
        UploadCancelListener listener = new UploadCancelListener(this);

        transferMgr.execute(request, listener);
    }

    /**
     * Closes the upload stream but keeps the reference; a close failure is only logged.
     */
    private void closeResources() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LLog.w("UPLOAD", "Failed to close input stream, uploadId=%s", uploadId);
            }
        }
    }

    public boolean wasFileCopied() {
        return wasFileCopied;
    }

    /**
     * Same path the copy is written to and fileCopyFailed deletes, built from the current
     * uploadId; in the asset path that is the asset id from the response.
     */
    public String getFileCopyPath() {
        return fileCopyPath + File.separator + uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }

    /**
     * Inner class pairing the stored full metadata with the encrypted bytes of one block, kept in
     * blocksData between its metadata request and its success or final failure.
     */
    private class BlockDataWrapper {
        public BlockMetadata metadata;
        public byte[] encryptedBlockData;
    }
}
