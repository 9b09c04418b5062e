/*
 * Static helpers that pack download, cancel and notification-polling requests into Messages and
 * post them to the BackgroundHandler singleton, where BackgroundProcessor dispatches them by their
 * what code. The bundle keys "assetId", "revId" and "assetName" must match the ones
 * BackgroundProcessor reads.
 */
package com.prinolix.cmx.android.core;

import android.os.Bundle;
import android.os.Message;

import com.prinolix.cmx.android.model.BackupAsset;

public final class BackgroundHandlerHelper {

    private BackgroundHandlerHelper() {
    }

    public static void download(String assetId, long revId, String assetName) {
        // Sends no BackupAsset, so the processor receives a null obj.
        download(assetId, revId, assetName, null);
    }

    public static void download(String assetId, long revId, String assetName, BackupAsset backupAsset) {
        Message msg = Message.obtain();
        msg.what = BackgroundProcessor.MSG_DOWNLOAD_FILE;
        Bundle b = new Bundle();
        b.putString("assetId", assetId);
        b.putLong("revId", revId);
        b.putString("assetName", assetName);
        // The BackupAsset travels in obj, outside the Bundle.
        msg.obj = backupAsset;
        msg.setData(b);
        BackgroundHandler.getInstance().sendMessage(msg);
    }

    public static void cancelDownload(String assetId, long revId) {
        Message msg = Message.obtain();
        msg.what = BackgroundProcessor.MSG_DOWNLOAD_FILE_CANCEL;
        Bundle b = new Bundle();
        b.putString("assetId", assetId);
        b.putLong("revId", revId);
        msg.setData(b);
        // Sent to the front of the queue, so a cancel is handled before queued work such as the
        // download it cancels.
        BackgroundHandler.getInstance().sendMessageAtFrontOfQueue(msg);
    }

    public static void startNotificationsPolling(boolean isFirstTime) {
        Message msg = Message.obtain();
        msg.what = BackgroundProcessor.MSG_NOTIFICATIONS_START;
        // Autoboxed to Boolean; the processor casts obj back to Boolean.
        msg.obj = isFirstTime;
        BackgroundHandler.getInstance().sendMessage(msg);
    }

    public static void stopNotificationsPolling() {
        // Uses getHandler directly and sends an empty message, because the processor ignores this
        // message's payload.
        BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_STOP);
    }
}
