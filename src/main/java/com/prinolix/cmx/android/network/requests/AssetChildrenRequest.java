/*
 * Fetches a folder's non-deleted children from the server and wraps them in a FolderContent for
 * the caller. An AssetManager status check comes first, so a folder already marked in sync causes
 * no network call. The deviceId field chooses between the backup-assets and sync-assets URLs. The
 * entries are sorted by name. For backup folders, each file entry is then given a revision status
 * by comparing it with the locally stored backup copy. The static setProperAssetStatus is public
 * and takes an optional AsyncTask, so other callers can run it over a slice of an array and stop
 * it when cancelled.
 */
package com.prinolix.cmx.android.network.requests;

import android.os.AsyncTask;

import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.AssetChildrenReponse;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.FolderContent;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Asynchronous network request that retrieves the children of an asset from
 * the Web API.
 */
public class AssetChildrenRequest extends LynxSpringBaseRequest<FolderContent> {
	private final String mFolderId;
	private AssetManager assetMgr;
	private boolean mHighPriority;
	private boolean isBackupAsset = false;
	/**
	 * When non-null, the backup-assets URL is used and this id is passed as the fourth template
	 * variable.
	 */
	private String deviceId = null;	
	/**
	 * Sent as a URL template variable; the three-argument constructor sets it to "BACKUP" when
	 * isBackupAsset is true, while setIsBackupAsset changes only isBackupAsset and leaves this
	 * value as it is.
	 */
	private String workspaceType = "SYNC";
	
	public AssetChildrenRequest(AssetManager assetMgr) {
		super(FolderContent.class);
		this.mFolderId = new String("0");
		this.mHighPriority = false;
		
		setRetryPolicy(new AuthRequestRetryPolicy());
		this.assetMgr = assetMgr;
		
	}

	/**
	 * Unlike the single-argument constructor, this one does not call setRetryPolicy.
	 */
	public AssetChildrenRequest(String assetId, AssetManager assetMgr, boolean isBackupAsset) {
		super(FolderContent.class);
		this.mFolderId = assetId;
		this.mHighPriority = false;
		
		this.assetMgr = assetMgr;
		this.isBackupAsset = isBackupAsset;
		if (this.isBackupAsset)
			this.workspaceType = "BACKUP";
	}

    public String getFolderId() {
    	return mFolderId;
    }

	/**
	 * Retrieve folder contents from the server.
	 *
	 * @return the children of this folder
	 */
	@Override
	public FolderContent loadFromNetwork() throws Exception {

		// Form content response object to be returned to the UI
		final FolderContent content = new FolderContent(mFolderId);
		

		// If this folder has synced apriori avoid issuing a request to the server.
		// This could potentially happen when both background recursive folder sync and the
		// on-demand user initiated folder sync are called at around the same time
		if (assetMgr !=null && assetMgr.getAssetStatus(mFolderId)==AssetManager.ASSET_INSYNC)
		{
			// The early return gives a FolderContent with no contents set and with
			// syncInBackground left unset, so callers must handle that case.
			LLog.i("NETWORK", "AssetsRequest asset " + mFolderId + " was already synced. Network request canceled.");
			return content;
		}

		// Setup request to retrieve folder contents
		AssetChildrenReponse response;
		// Template variables go in positional order: folder id, the "non_deleted" include filter,
		// the workspace type and, for backup, the device id.
		if(deviceId != null)
			response = getRestTemplate().getForObject(RequestConstants.getBackupAssets(), AssetChildrenReponse.class, mFolderId, "non_deleted", workspaceType,deviceId);
		else
			response = getRestTemplate().getForObject(RequestConstants.getSyncAssets(), AssetChildrenReponse.class, mFolderId, "non_deleted", workspaceType);
		
		// Sorts the response array in place, ignoring case, so "b", "A", "c" becomes "A", "b",
		// "c"; a null entries array is passed on unsorted.
		if(response.getEntries() != null)
			Arrays.sort(response.getEntries(), new Comparator<Asset>() {
				@Override
				public int compare(Asset a1, Asset a2) {
					return a1.getName().compareToIgnoreCase(a2.getName());
				}
			});
		// Revision statuses are computed only for backup folders with at least one entry; sync
		// entries keep whatever status the server response gave them.
		if(isBackupAsset && response.getEntries()!=null && response.getEntries().length >0)
			setProperAssetStatus(response.getEntries(), assetMgr, mFolderId, 0, response.getEntries().length, null);
		
		content.setFolderContents(response.getEntries());
		//flag containing preference to sync in the background
		if(!mHighPriority)
			content.setSyncInBackground(true);
		else
			content.setSyncInBackground(false);
		return content;
	}
	
	/**
	 * Here length is the exclusive end index, not a count, so start 10 and length 20 process
	 * entries 10 to 19. Cancellation is checked before each entry, and on cancel the remaining
	 * entries are left untouched.
	 */
	public static void setProperAssetStatus (Asset[] assets, AssetManager assetMgr, String mFolderId, int start, int length,
			AsyncTask<Asset[], Void, Asset[] > task)
	{
		for (int j=start;j<length;j++)
		{
			if(task !=null && task.isCancelled())
			{
				return ;
			}
			Asset cloudAsset = assets[j];
			// Only entries of type "FILE" get a status; folders are skipped.
			if("FILE".equalsIgnoreCase(cloudAsset.getType()))
			{
				long localAssetRevision = assetMgr.getBackupAssetRevision(cloudAsset.getAssetId());
				BackupAsset localAsset = assetMgr.getBackupAsset(cloudAsset.getAssetId(), localAssetRevision);
				
				// If there is no local backup record, or the record sits under another parent, the
				// entry is treated as metadata-only in sync.
				if(localAsset ==null || !localAsset.getParentId().equalsIgnoreCase(mFolderId))
				{
					cloudAsset.setRevisionStatus(AssetManager.REVISION_METADATA_IN_SYNC);
					continue;
				}
				int localRevisionStatus = localAsset.getRevisionStatus();
				// The cloud revision id must parse as a long, or Long.parseLong throws. When the
				// revisions match, the status is content in sync unless the local copy is marked
				// modified.
				if(localAssetRevision == Long.parseLong(cloudAsset.getRevId()))
				{
					if(localRevisionStatus != AssetManager.REVISION_MODIFIED_LOCALY)
						cloudAsset.setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);
					else
						cloudAsset.setRevisionStatus(AssetManager.REVISION_MODIFIED_LOCALY);
				}	
				else				  
				{
					// When the revisions differ but the names match, the content signatures decide
					// the status: a different signature gives the old-content status, and a
					// modified local copy gives its modified variant. When the names differ as
					// well, no status is set.
					if(localAsset.getName().equalsIgnoreCase(cloudAsset.getName()))
					{
						if(localRevisionStatus != AssetManager.REVISION_MODIFIED_LOCALY)
						{
							if(!localAsset.getContentSignature().equals(cloudAsset.getContentSignature()))
								cloudAsset.setRevisionStatus(AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC);
							else
								cloudAsset.setRevisionStatus(AssetManager.REVISION_CONTENT_INSYNC);
						}
						else
							cloudAsset.setRevisionStatus(AssetManager.REVISION_METADATA_IN_SYNC_OLD_CONT_SYNC_MODIFIED);
					}					
				}
			}				
		}
	}


	/**
	 * Setting high priority sync
	 */
	public void setHighPrority(boolean highPriority) {
		// True makes loadFromNetwork set syncInBackground to false.
		mHighPriority = highPriority;
	}	
	
	public void setIsBackupAsset(boolean isBackup)
	{
		isBackupAsset = isBackup;
	}
}
