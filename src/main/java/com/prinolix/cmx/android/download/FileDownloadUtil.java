package com.prinolix.cmx.android.download;

import android.os.Message;

import com.prinolix.cmx.android.network.RequestType;

/**
 * The Class FileDownloadUtil.
 */
public final class FileDownloadUtil {
    public static final String TASK_ID_DELIMITER = ":";
    public static final String ASSET_REVISION_DELIMITER = "_";
    public static final String FILE_EXTENSION_DELIMITER = ".";
    
    private FileDownloadUtil() {
        
    }
    /**
     * Generate task id
     * DB asset id concat with revision
     * @param assetId - the primary key of the asset in the database
     * @param revision - the revision of the asset in the database
     * @return the generated assetId+revision
     */
    public static String generateTaskId(String assetId, long revision) {
        // The getters split at the first ':', so an asset id containing ':' will not come back
        // intact. Example: asset id "a1" with revision 3 gives "a1:3".
        return assetId + TASK_ID_DELIMITER + revision;
    }
    
    /**
     * Gets the asset id from task id.
     *
     * @param taskId the task id
     * @return the asset id
     */
    public static String getAssetIdFromTaskId(String taskId) {
        // With no ':' in the task id, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return taskId.substring(0, taskId.indexOf(TASK_ID_DELIMITER));
    }
    
    /**
     * Gets the revision from task id.
     *
     * @param taskId the task id
     * @return the revision from task id
     */
    public static String getRevisionFromTaskId(String taskId) {
        // Example: "a1:3" gives "3". With no ':', indexOf + 1 is 0, so the whole task id is
        // returned.
        return taskId.substring(taskId.indexOf(TASK_ID_DELIMITER) + 1);
    }

    /**
     * Creates an error response message for a file download.
     * @param msgCode - the response message code.
     * @param fileActionType - the file action type of the error
     * @param message - a custom message for the error case.
     * @return the response message.
     */
    public static Message createDownloadError(int msgCode, int fileActionType,
            String message) {
        // Taken from the Message pool rather than allocated.
        final Message responseMessage = Message.obtain();
        responseMessage.what = msgCode;
        responseMessage.obj = message;
        // arg1 always carries the DOWNLOAD_FILE request type, whatever the file action is.
        responseMessage.arg1 = RequestType.DOWNLOAD_FILE.getValue();
        responseMessage.arg2 = fileActionType;
        return responseMessage;
    }
    
    /**
     * Create file name with extension if originalName used to generate
     * File name with asset revision number appended
     * @param originalName original file name of the asset
     * @param assetId DB asset id
     * @param revision revision
     * @return file name with revision appended
     */
    public static String createFileName(String originalName, String assetId, 
            long revision) {
        String fileExtension = "";
        if (originalName != null) {
            // find the extension
            int index = originalName.lastIndexOf(FILE_EXTENSION_DELIMITER);
            // lastIndexOf keeps only the last extension, dot included: "a.tar.gz" gives ".gz". So
            // "report.pdf" with asset "a1" and revision 3 gives "a1_3.pdf". A null or dotless name
            // gives "a1_3".
            if (index > -1) {
                // we found the extension
                fileExtension = originalName.substring(index);
            }
        }

        return assetId + ASSET_REVISION_DELIMITER + revision + fileExtension;
    }
}
