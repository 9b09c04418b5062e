/*
 * Tracks active file downloads by a task id built from asset id and revision, starting one
 * FileDownloadTask per pair and ignoring repeat requests while it is still in the map. Tasks
 * report back through the protected callbacks (progress, cancel, error, downloaded). Each callback
 * turns the event into an Android Message sent through the shared Messenger, and error, cancel and
 * completion also drop the task from the map. On completion the local asset records are updated
 * according to whether the task is a backup, sync is disabled, or sync is enabled. A single
 * pending task can be held aside and later resumed with a key or stopped with an exception.
 */
package com.prinolix.cmx.android.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.policy.PolicyManager;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.exception.RequestCancelledException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.web.client.ResourceAccessException;

public class DownloadManager {

	/**
	 * Active tasks keyed by task id; an entry exists from download() until the task is canceled,
	 * fails, is removed or completes, and its presence is what blocks duplicate downloads.
	 */
	private final Map<String, FileDownloadTask> tasks;
	private final APIRequestHandler requestHandler;
	private final AssetManager assetManager;
	private final PolicyManager policyManager;

	private final Context context;
	private final Messenger messenger;
	/**
	 * Target of resumePendingDownload and stopPendingDownload, so setPendingDownloadTask must be
	 * called before either of them.
	 */
	private FileDownloadTask pendingDownloadTask = null;

	public DownloadManager(final APIRequestHandler requestHandler, final AssetManager assetManager, final PolicyManager policyManager, final Context context,
			final Messenger messenger) {
		if (requestHandler == null) {
			throw new IllegalArgumentException("request handler can not be null");
		}
		if (assetManager == null) {
			throw new IllegalArgumentException("asset manager can not be null");
		}
		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}
		if (messenger == null) {
			throw new IllegalArgumentException("messenger can not be null");
		}

		this.tasks = new HashMap<String, FileDownloadTask>();
		this.requestHandler = requestHandler;
		this.assetManager = assetManager;
		this.policyManager = policyManager;
		this.context = context;
		this.messenger = messenger;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	public PolicyManager getPolicyManager() {
		return policyManager;
	}

	/**
	 * Starts downloading an asset content from the server.
	 *
	 * @param assetId
	 *            id of the asset
	 * @param revision
	 *            revision to download
	 * @param assetName
	 *            name of the asset
	 */
	public void download(final String assetId, final long revision, final String assetName) {
		download(assetId, revision, assetName, null);
	}

	public void download(final String assetId, final long revision, final String assetName, BackupAsset backupAsset) {

		// Same asset and revision always give the same id, so a second call for that pair while
		// the first is running only logs a skip.
		String taskId = FileDownloadUtil.generateTaskId(assetId, revision);

		if (!tasks.containsKey(taskId)) {

			// start task immediately
			FileDownloadTask task = new FileDownloadTask(taskId, requestHandler, this, context, assetId, revision, assetName, backupAsset);
			tasks.put(taskId, task);

			LLog.i("DOWNLOAD", "Starting download, assetId=" + assetId + " revision=" + revision + " assetName=" + assetName);
			task.download();
		} else {
			LLog.i("DOWNLOAD", "download skipped, already downloading assetId=%s revision= %d", assetId, revision);
		}
	}

	/**
	 * Cancels the download of that revision of the asset, or every download when no asset is given.
	 */
	public void cancelDownload(final String assetId, final long revision) {
		// Removal goes through the iterator because removing from the map while iterating its
		// values view would fail; a null assetId matches every task and ignores revision.
		Collection<FileDownloadTask> tasklist = tasks.values();
		for (Iterator<FileDownloadTask> it = tasklist.iterator(); it.hasNext();) {
			FileDownloadTask task = it.next();
			if (assetId == null || task.getTaskId().equals(FileDownloadUtil.generateTaskId(assetId, revision))) {
				task.cancel();
				it.remove();
			}
		}
	}

	public void resumePendingDownload(UnwrappedKey fileRevisionKey) {

		// Throws NullPointerException if no pending task was set.
		pendingDownloadTask.processPendingDownload(fileRevisionKey);

	}

	public void stopPendingDownload(Exception e) {

		pendingDownloadTask.stopPendingDownload(e);
	}

	/**
	 * Reports download progress of a task.
	 *
	 * @param task
	 * @param percent
	 */
	protected void onProgress(final FileDownloadTask task, final int percent) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("backupAssetFlag", task.isBackupAsset());
		// Passes version 0 for ordinary progress; only onDownloaded sends 100 in arg2.
		onProgress(task, percent, 0, bundle);

	}

	/**
	 * Sends a progress message with the given data.
	 * 
	 * @param task
	 * @param percent
	 * 
	 */
	private void onProgress(final FileDownloadTask task, final int percent, final int version, final Bundle data) {

		// Message.obtain takes a recycled message from Android's pool; the bundle is attached only
		// when given.
		Message message = Message.obtain();
		message.what = Constants.SEND_DOWNLOAD_PROGRESS;
		message.arg1 = percent;
		message.arg2 = version;
		if (data != null) {
			message.setData(data);
		}

		sendMessage(message);

	}

	/**
	 * Invoked when a task is canceled.
	 *
	 * @param task
	 */
	protected void onCanceled(final FileDownloadTask task) {
		LLog.i("DOWNLOAD", "onCanceled, taskId=" + task.getTaskId());

		tasks.remove(task.getTaskId());
	}

	/**
	 * Invoked when a task fails to download.
	 *
	 * @param task
	 * @param e
	 */
	protected void onError(final FileDownloadTask task, final Exception e) {
		// A cancelled request is treated as a cancel: it is only logged, no failure message is
		// sent, and the task is still removed below.
		if (e instanceof RequestCancelledException) {
			LLog.d("DOWNLOAD", "onError, download canceled taskId=" + task.getTaskId());
		} else {
			Message message;
			// An SSL handshake failure arrives wrapped in a ResourceAccessException, so the cause
			// is checked to send the API failure message instead of the generic one.
			if (e instanceof ResourceAccessException && e.getCause() instanceof SSLHandshakeException) {
				message = FileDownloadUtil.createDownloadError(Constants.SEND_API_FAILED, 6, task.getAssetName());
			} else {
				message = FileDownloadUtil.createDownloadError(Constants.SEND_DOWNLOAD_FAILED_GENERIC, Constants.SEND_DOWNLOAD_FAILED_GENERIC, task.getAssetName());
			}
			sendMessage(message);
		}
		tasks.remove(task.getTaskId());

	}

	protected void onError(final FileDownloadTask task, Message message) {
		LLog.w("DOWNLOAD", "Failed to download file, taskId=" + task.getTaskId());
		sendMessage(message);

		tasks.remove(task.getTaskId());
	}

	/**
	 * Every outgoing message from this class goes through this one messenger.
	 */
	protected void sendMessage(Message message) {
		Utility.sendMessage(messenger, message);
	}

	protected void removeDownloadTaskFromList(final FileDownloadTask task) {
		tasks.remove(task.getTaskId());
	}

	/**
	 * Invoked when a task finished downloading.
	 *
	 * @param task
	 *            task that finished downloading
	 */
	public void onDownloaded(final FileDownloadTask task) {

		// Elapsed time in milliseconds, for logging only; a task started 2500 ms ago logs
		// downloadTime=2500.
		long downloadTime = System.currentTimeMillis() - task.getDownloadStartTime();

		LLog.i(	"DOWNLOAD", "File downloaded, assetId=" + task.getAssetId() + " revision=" + task.getRevision() + " assetName=" + task.getAssetName() +
				" downloadTime=" + downloadTime);

		// A canceled task closes its resources and returns before any database update or
		// completion message.
		if (task.isCanceled()) {
			task.closeResources(true);
			return;
		} else {
			task.closeResources(false);
		}

		if (task.isBackupAsset()) {

			// Backup path: the old backup revision is deleted before the new record is inserted,
			// so the lookup in deletePreviousBackupRevision reads the stored revision, not this
			// one.
			task.getBackupAsset().setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);

			deletePreviousBackupRevision(task.getAssetId(), task.getBackupAsset());

			assetManager.insertBackupAsset(task.getBackupAsset());

		} else if (!policyManager.isSyncEnabledAsFeature()) {

			// With sync disabled the content is stored as an orphan asset tied to the downloaded
			// file path instead of updating revision status.
			Asset orphanAsset = task.getDownloadAsset();
			orphanAsset.setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC_ORPHAN);
			assetManager.insertOrphanAsset(orphanAsset, task.getSourceFilePath());

		} else {
			String fileSignature = task.getFileSignature();
			assetManager.updateContentSignature(task.getAssetId(), fileSignature);

			// Called before this revision is marked in sync; here isBackupAsset is always false
			// because backup tasks took the first branch.
			deletePreviousRevision(task.getAssetId(), task.isBackupAsset());

			assetManager.updateRevisionStatus(String.valueOf(task.getRevision()), task.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC);
		}

		// The completion message carries the asset identity plus percent and version both 100,
		// which distinguishes it from ordinary progress.
		Bundle bundle = new Bundle();
		bundle.putString("assetId", task.getAssetId());
		bundle.putLong("revId", task.getRevision());
		bundle.putString("assetName", task.getAssetName());
		bundle.putBoolean("backupAssetFlag", task.isBackupAsset());
		onProgress(task, 100, 100, bundle);

		tasks.remove(task.getTaskId());
	}

	private void deletePreviousRevision(String assetId, boolean isBackup) {
		// Stays null when neither an in-sync nor a locally modified revision exists, and then
		// nothing is deleted.
		Long previousRevId = null;
		// prefer the latest completed revision, otherwise the latest deleted one
		Asset completedAsset = assetManager.getLatestRevisionWithStatus(assetId, AssetManager.REVISION_CONTENT_INSYNC);
		if (null != completedAsset) {
			// Revision ids are stored as strings; a non-numeric id makes parseLong throw
			// NumberFormatException.
			previousRevId = Long.parseLong(completedAsset.getRevId());

		} else {
			Asset deletedPreviousAsset = assetManager.getLatestRevisionWithStatus(assetId, AssetManager.REVISION_MODIFIED_LOCALY);
			if (null != deletedPreviousAsset) {
				previousRevId = Long.parseLong(deletedPreviousAsset.getRevId());
			}
		}

		if (null != previousRevId) {

			Asset asset = assetManager.getAsset(assetId, previousRevId);
			// Deletes only when a row for that asset and revision still exists.
			if (null != asset) {
				assetManager.deleteAssetFromBriefcase(assetId, previousRevId, isBackup);
			}

		}
	}

	private void deletePreviousBackupRevision(String assetId, BackupAsset backupAsset) {

		long previousBackupRevision = assetManager.getBackupAssetRevision(assetId);

		// -1 means no backup revision is stored for this asset, so there is nothing to delete.
		if (previousBackupRevision != -1) {

			assetManager.deleteAssetFromBriefcase(assetId, previousBackupRevision, true);

		}

	}

	public void setPendingDownloadTask(FileDownloadTask task) {
		this.pendingDownloadTask = task;
	}
}
