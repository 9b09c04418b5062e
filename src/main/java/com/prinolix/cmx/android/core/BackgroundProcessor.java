/*
 * Runs on the background handler thread and turns message codes into calls on the upload,
 * download, share, policy, notification and sync managers and on LynxService. The upload,
 * download, share and notification managers are built from LynxService on first use and kept in
 * fields, so later messages reach the same instance. PolicyManager is fetched through its static
 * getter each time. Each message type has its own payload layout in the Bundle, obj, arg1 or arg2,
 * which senders must follow.
 */
package com.prinolix.cmx.android.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.crypto.CryptoKeyManager;
import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.download.DownloadManager;
import com.prinolix.cmx.android.download.FileDownloadTask;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.Share;
import com.prinolix.cmx.android.notification.NotificationsManager;
import com.prinolix.cmx.android.policy.PolicyManager;
import com.prinolix.cmx.android.sharing.ShareManager;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.upload.UploadManager;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.octo.android.robospice.request.listener.RequestListener;

public class BackgroundProcessor implements Handler.Callback {

    // Background service messages. Any messages sent to the
    // background handler thread must be handled in the handle message method
    // of this class, otherwise only a warning is logged.

    public static final int MSG_UPLOAD_FILE = 1;
    public static final int MSG_UPLOAD_FILE_CANCEL = 2;
    public static final int MSG_GET_EFFECTIVE_POLICIES = 3;
    public static final int MSG_CONNECTIVITY_CHANGE = 4;
    public static final int MSG_POLICY_CHANGE = 5;
    public static final int MSG_SHARE_ASSETS = 6;
    public static final int MSG_SEARCH_USERS = 7;
    public static final int MSG_DOWNLOAD_FILE = 8;
    public static final int MSG_DOWNLOAD_FILE_CANCEL = 9;
    public static final int MSG_GET_USER_DEVICES_WORKSPACES = 10;
    public static final int MSG_NOTIFICATIONS_STOP = 11;
    public static final int MSG_NOTIFICATIONS_START = 12;
    public static final int MSG_NOTIFICATIONS_SYNC = 13;
    public static final int MSG_NOTIFICATIONS_SYNC_POLICY = 14;
    public static final int MSG_NOTIFICATIONS_SHARING_SCOPE_POLICY = 15;
    public static final int MSG_NOTIFICATIONS_DEVICE_CONFIG = 16;
    public static final int MSG_REFRESH_TOKEN = 17;
    public static final int MSG_INIT_SYNC = 18;
    public static final int MSG_CLEAR_SYNC_DB_SYNC_DISABLED = 19;
    public static final int MSG_DOWNLOAD_FILE_FINISHED = 20;
    public static final int MSG_RESUME_PENDING_DOWNLOAD = 21;
    public static final int MSG_STOP_PENDING_DOWNLOAD = 22;
    public static final int MSG_CLEAR_DEVICE_DEVICE_DELETED = 23;

    private final LynxService lynxService;
    private UploadManager uploadManager = null;
    private NotificationsManager notificationsManager = null;
    private DownloadManager downloadManager = null;
    private ShareManager shareManager;
    /**
     * Wraps the service's handler; UploadManager and PolicyManager are given it so they can post
     * messages back to the service.
     */
    private final Messenger serviceMessenger;

    public BackgroundProcessor(LynxService lynxService) {
        if (lynxService == null) {
            throw new IllegalArgumentException("service can not be null");
        }
        this.lynxService = lynxService;
        serviceMessenger = new Messenger(lynxService.getServiceHandler());
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {

            case MSG_GET_EFFECTIVE_POLICIES: {
                // Only arg1 equal to 1 forces a retry of an earlier failure; 0, 2 or any other
                // value gives false.
                onGetEffectivePolicies(msg.arg1 == 1 ? true : false);
                break;
            }
            case MSG_SHARE_ASSETS: {
                onShareAssets(msg);
                break;
            }
            case MSG_SEARCH_USERS: {
                onSearchUsers(msg);
                break;
            }
            case MSG_UPLOAD_FILE: {
                onUploadFile(msg);
                break;
            }
            case MSG_UPLOAD_FILE_CANCEL: {
                onUploadFileCancel(msg);
                break;
            }
            case MSG_CONNECTIVITY_CHANGE: {
                onConnectivityChange();
                break;
            }
            case MSG_POLICY_CHANGE: {
                onPolicyChange();
                break;
            }
            case MSG_DOWNLOAD_FILE: {
                onDownloadFile(msg);
                break;
            }
            case MSG_DOWNLOAD_FILE_CANCEL: {
                onDownloadFileCancel(msg);
                break;
            }
            case MSG_GET_USER_DEVICES_WORKSPACES: {
                onMsgGetUserDevicesAndWorkspaces();
                break;
            }
            case MSG_NOTIFICATIONS_STOP: {
                onNotificationsStop(msg);
                break;
            }
            case MSG_NOTIFICATIONS_START: {
                // obj must be a Boolean, as startNotificationsPolling sends it, or the cast fails.
                onNotificationsStart((Boolean) msg.obj);
                break;
            }
            case MSG_NOTIFICATIONS_SYNC: {
                onMsgNotificationSync(msg.arg1);
                break;
            }
            case MSG_NOTIFICATIONS_SYNC_POLICY: {
                onMsgNotificationSyncPolicy();
                break;
            }
            case MSG_NOTIFICATIONS_SHARING_SCOPE_POLICY: {
                onMsgNotificationSharingScopePolicy();
                break;
            }
            case MSG_NOTIFICATIONS_DEVICE_CONFIG: {
                onMsgNotificationDeviceConfig();
                break;
            }
            case MSG_REFRESH_TOKEN: {
                onMsgRefreshToken();
                break;
            }
            case MSG_INIT_SYNC: {
                onMsgInitSync();
                break;
            }
            case MSG_CLEAR_SYNC_DB_SYNC_DISABLED: {
                onMsgClearSyncDB();
                break;
            }
            case MSG_DOWNLOAD_FILE_FINISHED: {
                onDownloadFinished(msg);
                break;
            }
            case MSG_RESUME_PENDING_DOWNLOAD: {
                onResumePendingDownload(msg);
                break;
            }
            case MSG_STOP_PENDING_DOWNLOAD: {
                onStopPendingDownload(msg);
                break;
            }
            case MSG_CLEAR_DEVICE_DEVICE_DELETED: {
                onMsgDeviceDeleted();
                break;
            }
            default: {
                LLog.w("LYNX-ASSERT", "BackgroundProcessor - Unhandled message, msg=" + msg.what);
                break;
            }
        }
        return false;
    }

    // ///////////////////////////////////// handle upload ///////////////////////////////////////////////
    private void onUploadFile(Message msg) {
        // obj must be an UploadEntity; a missing parentId or assetId becomes an empty string.
        UploadEntity entity = (UploadEntity) msg.obj;
        String parentId = msg.getData().getString("parentId", "");
        String assetId = msg.getData().getString("assetId", "");
        getUploadManager().upload(entity, parentId, assetId);
    }

    private void onUploadFileCancel(Message msg) {
        // Here the asset id arrives as a String in obj, unlike download cancel, which reads it
        // from the Bundle.
        String assetId = (String) msg.obj;
        getUploadManager().cancelUpload(assetId);
    }

    // ///////////////////////////////////// handle download ///////////////////////////////////////////////
    private void onDownloadFile(Message msg) {
        Bundle extras = msg.getData();
        String assetId = extras.getString("assetId");
        // Bundle.getLong returns 0 if revId was never put.
        long revId = extras.getLong("revId");
        String assetName = extras.getString("assetName");
        // obj is null when the three-argument BackgroundHandlerHelper.download was used.
        BackupAsset asset = (BackupAsset) msg.obj;
        getDownloadManager().download(assetId, revId, assetName, asset);
    }

    private void onDownloadFileCancel(Message msg) {
        Bundle extras = msg.getData();
        String assetId = extras.getString("assetId");
        long revId = extras.getLong("revId");
        getDownloadManager().cancelDownload(assetId, revId);
    }

    private void onDownloadFinished(Message msg) {
        FileDownloadTask task = (FileDownloadTask) msg.obj;
        getDownloadManager().onDownloaded(task);
    }

    private void onResumePendingDownload(Message msg) {
        getDownloadManager().resumePendingDownload((UnwrappedKey) msg.obj);
    }

    private void onStopPendingDownload(Message msg) {
        getDownloadManager().stopPendingDownload((Exception) msg.obj);
    }

    private UploadManager getUploadManager() {
        if (uploadManager == null) {
            // Built once and reused, so cancelUpload reaches the same UploadManager that received
            // the upload.
            uploadManager = new UploadManager(lynxService.getTransferManager(), serviceMessenger, lynxService,
                    lynxService.getSyncManager());
        }
        return uploadManager;
    }

    private DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(lynxService.getTransferManager().getAPIRequestHandler(),
                    lynxService.getAssetManager(), lynxService.getPolicyManager(), lynxService,
                    lynxService.getUIMessenger());
        }
        return downloadManager;
    }

    // ///////////////////////////////////// managers ///////////////////////////////////////////////
    private ShareManager getShareManager() {
        if (shareManager == null) {
            shareManager = new ShareManager(lynxService.getTransferManager(), lynxService.getUIMessenger());
        }
        return shareManager;
    }

    private PolicyManager getPolicyManager() {
        // Not cached here; the static getter is called on every use.
        return PolicyManager.getPolicyManager(lynxService.getTransferManager(), serviceMessenger,
                lynxService.getApplicationContext());
    }

    private NotificationsManager getNotificationsManager() {
        if (notificationsManager == null) {
            notificationsManager = new NotificationsManager(lynxService.getTransferManager()
                    .getAPIRequestHandler(), lynxService.getUIMessenger(), lynxService,
                    lynxService.getSyncManager());
        }
        return notificationsManager;
    }

    private void onGetEffectivePolicies(boolean forceIfPreviouslyFailed) {
        getPolicyManager().getEffectivePolicies(forceIfPreviouslyFailed);
    }

    private void onConnectivityChange() {
        lynxService.handleConnectivityOrPolicyChange();
    }

    private void onPolicyChange() {
        lynxService.handleConnectivityOrPolicyChange();
    }

    // ///////////////////////////////////// handle share ///////////////////////////////////////////////
    private void onShareAssets(Message msg) {
        // obj must be an ObjectPair holding the Share first and the response listener second; the
        // listener is registered before shareAssets runs.
        Share share = (Share) ((ObjectPair) msg.obj).getObj1();
        getShareManager().registerShareAPIResponseListener(
                (ShareManager.ShareAPIResponseListener) ((ObjectPair) msg.obj).getObj2());
        getShareManager().shareAssets(share);
    }

    private void onSearchUsers(Message msg) {
        // The filter text comes from "stringValue1", the page number from arg1, the page size from
        // arg2 and the RequestListener from obj.
        String filterText = msg.getData().getString("stringValue1");
        RequestListener responseListener = (RequestListener) msg.obj;
        int pageNo = msg.arg1;
        int pageSize = msg.arg2;

        getShareManager().searchUsers(filterText, pageNo, pageSize, responseListener);
    }

    // ///////////////////////////////////// handle notifications/sync ///////////////////////////////////////////////
    /**
     * The service is going away: notifications stop now.
     */
    public void stopNotifications() {
        // Public and callable off the message loop. If no notification manager was ever created,
        // it does nothing rather than building one just to stop it.
        if (notificationsManager != null) {
            notificationsManager.stopNotifications();
        }
    }

    private void onNotificationsStart(Boolean updatePolicy) {
        getNotificationsManager().startNotifications(updatePolicy);
    }

    private void onNotificationsStop(Message msg) {
        // msg is ignored, and unlike stopNotifications this stops notifications after a delay.
        getNotificationsManager().stopNotificationsAfterDelay();
    }

    private void onMsgNotificationSync(int messageCode) {
        lynxService.getSyncManager().executeSyncChanges(messageCode);
    }

    private void onMsgNotificationSyncPolicy() {
        // Passes false, so a previously failed fetch is not forced; the sharing-scope message
        // below passes true.
        getPolicyManager().getEffectivePolicies(false);
    }

    private void onMsgNotificationSharingScopePolicy() {
        getPolicyManager().getEffectivePolicies(true);
    }

    private void onMsgNotificationDeviceConfig() {
        getPolicyManager().executeGetDeviceConfigurationRequest();
    }

    private void onMsgRefreshToken() {
        RefreshTokenHandler.getRefreshTokenHandler().doRefreshToken(lynxService.getTransferManager());
    }

    private void onMsgInitSync() {
        lynxService.getSyncManager().doInitialSync();
    }

    private void onMsgClearSyncDB() {
        lynxService.clearSyncDBOnSyncDisabled();
    }

    private void onMsgGetUserDevicesAndWorkspaces() {
        lynxService.getTransferManager().requestUserDevicesAndWorkspaces();
    }

    private void onMsgDeviceDeleted() {
        // Clears local identity and settings first and runs key cleanup only when CMK is enabled.
        // It then stops notifications, deletes database content and downloaded files, and tells
        // the UI last, after the data is gone.
        Device.resetDeviceRegistration();

        // Empty strings overwrite the stored device, user and change ids.
        LynxPreferences.getPreferences().putDeviceId("");
        LynxPreferences.getPreferences().putUserId("");
        LynxPreferences.getPreferences().putFirstChangeId("");
        LynxPreferences.getPreferences().putLastChangeId("");
        LynxContext.getAppContext().setUserDevices(null);
        LynxContext.getAppContext().getDeviceSettings().reset();
        if (getPolicyManager().isCMKEnabledAsFeature()) {
            getPolicyManager().getCryptoKeyManager().deleteKMSCert();
            // Resets the key manager only after its KMS certificate has been deleted.
            CryptoKeyManager.resetCryptoKeyManager();
        }

        // null is passed because onNotificationsStop never reads its argument; this is the delayed
        // stop.
        onNotificationsStop(null);
        lynxService.deleteDatabaseContent();
        LynxObserverService.deleteDownloadedAssets(lynxService.getApplicationContext());
        lynxService.sendAppDataDeletedMsgToUI();
    }
}
