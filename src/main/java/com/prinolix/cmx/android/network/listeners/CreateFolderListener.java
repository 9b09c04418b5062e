/*
 * Handles the result of a create-folder request. On success the server's asset replaces the local
 * placeholder in AssetManager, the upload manager's client reference is remapped to the new asset
 * id, and the UI messenger is told. On failure it unwraps a CreateFolderException carried inside
 * the Spice and resource-access exceptions. A 409 with a non-folder conflict is retried under a
 * timestamped name, a folder conflict adopts the existing server folder, and a 403
 * pending-delete-device code triggers a device configuration refresh. setDataManager and
 * setTransferManager must be called before a callback reaches them, because both paths use them
 * without null checks.
 */
package com.prinolix.cmx.android.network.listeners;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.core.BackgroundHandler;
import com.prinolix.cmx.android.core.BackgroundProcessor;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.exception.CreateFolderException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.network.models.StringPair;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.DateUtility;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Support sync creates of folder and asynch like clientRef to assetId
 * update upload manager 
 */
public class CreateFolderListener implements RequestListener<StringPair>{
	
	/**
	 * Client-side id of the placeholder folder; it is deleted on failure and passed again when the
	 * create is retried under a new name.
	 */
	private final String assetId;
	private String parentAssetId;
	private UploadEntity uploadEntity;
	/**
	 * Chooses the message form (string resource id versus old and new asset ids) and whether a
	 * success moves the upload queue on.
	 */
	private boolean isPermanentChange;
	private AssetManager mDataMgr;
	private TransferManager mTransMgr;
	private Messenger mUIMessenger;
	/**
	 * Set only by the constructor and used only by renameAndRetry; remapping and queueing use
	 * mTransMgr from setTransferManager.
	 */
	private TransferManager transferManager;

	public CreateFolderListener(String assetId, String parentAssetId, UploadEntity uploadEntity, TransferManager transferManager) {
		super();
		this.assetId = assetId;
		this.parentAssetId = parentAssetId;
		this.uploadEntity = uploadEntity;
		this.transferManager = transferManager;
	}

	public boolean isPermanentChange() {
		return isPermanentChange;
	}

	public void setPermanentChange(boolean isPermanentChange) {
		this.isPermanentChange = isPermanentChange;
	}
	
	public void setDataManager(AssetManager dataMgr) {
		mDataMgr = dataMgr;
	}

	public void setUIMessenger(Messenger messenger) {
		mUIMessenger = messenger;
	}
	
	public void setTransferManager(TransferManager transMgr) {
		mTransMgr = transMgr;
	}

	@Override
	public void onRequestFailure(SpiceException spiceEx) {
		
		// Stays false unless the conflict or pending-delete-device branch takes over, so every
		// other failure runs the generic path below.
		boolean isHandled = false;
		HttpHeaders httpHeaders = null;
		Asset tempAsset = null;
		Throwable ex = null;
		
		// Extract inner ex.
		if(spiceEx.getCause() instanceof ResourceAccessException) {
			ResourceAccessException resourceEx = (ResourceAccessException) spiceEx.getCause();
			// Only a CreateFolderException nested in a ResourceAccessException supplies ex,
			// headers and the temp asset; any other failure leaves ex null, so both status checks
			// are skipped.
			if(resourceEx.getCause() instanceof CreateFolderException) {
				CreateFolderException cfe = (CreateFolderException) resourceEx.getCause();
				ex = cfe.getCause();
				httpHeaders = cfe.getHttpHeaders();
				tempAsset = cfe.getTempAsset();
			}
		}

		if (ex instanceof HttpClientErrorException) {
			HttpClientErrorException cliEx = (HttpClientErrorException) ex;
			HttpStatus status = cliEx.getStatusCode();
			
			// A 409 is resolved only when both the temp asset and the headers came through; a 409
			// without them falls to the generic failure path.
			if (tempAsset != null && httpHeaders != null && status == HttpStatus.CONFLICT)  {
				// Resolve conflict.
				SimpleErrorResponse errResp = Utility.parseJson(cliEx.getResponseBodyAsString(), SimpleErrorResponse.class);
				SimpleErrorResponse.readConflictingHeaders(errResp, httpHeaders);
				isHandled = handleConflict(cliEx, errResp, tempAsset, httpHeaders);
			}
			else if (status == HttpStatus.FORBIDDEN)  {
				SimpleErrorResponse errResp  = Utility.parseJson(cliEx.getResponseBodyAsString(), SimpleErrorResponse.class);
				// Only the pending-delete-device code counts as handled; other 403 codes still go
				// through the generic path.
				if(SimpleErrorResponse.MessageCode.PENDING_DELETE_DEVICE.getValue().equals(errResp.getMessageCode())) {
					LLog.w("UPLOAD", "onUploadAssetFailure Error: " + errResp.getMessageCode());
					BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
					isHandled = true;
				} 
			}
		}
		
		if (!isHandled) {
			// Removes the local placeholder first, then reports the exception through the UI
			// messenger, then sends the create-failed message.
			handleFailed(assetId);
			Utility.handleException(spiceEx, RequestType.UNKNOWN, mUIMessenger);
			if (assetId != null) {
				// The permanent case sends a string resource id. Otherwise the old id goes with a
				// null new id, and the null selects the String overload of notifyMessenger.
				if(isPermanentChange) {
					notifyMessenger("", R.string._create_folder_failed_try_again, Constants.SEND_FOLDER_CREATE_FAILED);
				} else {
					notifyMessenger(assetId, null, Constants.SEND_FOLDER_CREATE_FAILED);
				}
			}
		}
	}

	@Override
	public void onRequestSuccess(StringPair sPair) {
		// string1 carries the placeholder's id and string2 the asset text parsed by
		// Utility.readAsset.
		Asset asset = Utility.readAsset(sPair.getString2());
		onSuccess(sPair.getString1(), asset);
	}

	private void onSuccess(String oldAssetId, Asset asset) {
		// A null asset leaves the placeholder in the database and sends no message, only a
		// warning.
		if (asset != null) {
			handleSuccess(oldAssetId, asset);
			if(!isPermanentChange) {
				// Sends both ids so the receiver can swap the placeholder entry for the server
				// folder.
				notifyMessenger(oldAssetId, asset.getAssetId(), Constants.SEND_FOLDER_CREATED);
			} 
			else {
				notifyMessenger("", R.string._create_new_folder, Constants.SEND_FOLDER_CREATED);
			}
		} else {
			LLog.w("NETWORK", "CreateFolder - Failed to notify messenger and handle success (asset==null)");
		}
	}

	/**
	 * Puts both ids in the Bundle under MSG_ASSET_ID and MSG_ASSET_ID2; nothing is sent if no UI
	 * messenger was set.
	 */
	private void notifyMessenger(String oldAssetId, String newAssetId, int msg) {
		LLog.d("NETWORK", "CreateFolder - notifyMessenger old=" + oldAssetId + " new=" + newAssetId + " msg=" + msg);
		
		if (mUIMessenger != null) {
			Bundle data = new Bundle();
			data.putString(Constants.MSG_ASSET_ID, oldAssetId);
			data.putString(Constants.MSG_ASSET_ID2, newAssetId);
			Message m = Message.obtain();
			m.what = msg;
			m.setData(data);
			Utility.sendMessage(mUIMessenger, m);
		}
	}
	
	/**
	 * Unlike the other overload, the resource id travels boxed in m.obj and only the name goes in
	 * the Bundle.
	 */
	private void notifyMessenger(String name, int messageId, int msg) {
		LLog.d("NETWORK", "CreateFolder - notifyMessenger assetName=" + name + " msg=" + msg);
		
		if (mUIMessenger != null) {
			Bundle data = new Bundle();
			data.putString(Constants.MSG_ASSET_NAME, name);
			Message m = Message.obtain();
			m.what = msg;
			m.obj = messageId;
			m.setData(data);
			Utility.sendMessage(mUIMessenger, m);
		}
	}

	private void handleSuccess(String oldAssetId, Asset asset) {
		// The placeholder is deleted before the server asset is inserted under its parent id and
		// then marked in sync, so the two never sit side by side.
		mDataMgr.deleteAsset(oldAssetId);

		asset.setRevisionStatus(2);
		mDataMgr.insertAsset(asset, asset.getParentId());
		
		mDataMgr.updateRevisionStatus("1", asset.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC);

		mDataMgr.updateAssetsStatus(asset.getAssetId(), AssetManager.ASSET_INSYNC);

		// Update clientRef to assetId mapping in TransferManager
		mTransMgr.refreshFoldersInUploadManager(oldAssetId, asset.getAssetId());

		// Add asset to queue if this is normal upload flow.
		if(!isPermanentChange) {
			mTransMgr.addAssetToUploadQueue();
		}
	}
	
	/**
	 * A null id means there is no local placeholder to delete.
	 */
	private void handleFailed(String oldAssetId) {
		if(oldAssetId != null) {
			mDataMgr.deleteAsset(oldAssetId);
		}
	}
	
	/**
	 * Returns true on every path, so once a 409 reaches here the generic failure handling never
	 * runs.
	 */
	private boolean handleConflict(HttpClientErrorException cliEx, SimpleErrorResponse errResp, Asset tempAsset, HttpHeaders httpHeaders) {

		boolean addExisting = true;
		String oldAssetId = null;
		String assetId = null;
		String revId = null;
		LLog.d("NETWORK", "[CreateFolder] Conflict detected: " + cliEx.getResponseBodyAsString());
		
		if (errResp != null) {
			String conflictingAssetType = errResp.getConflictingAssetType();
			// Any other type, including a null type, triggers a rename and retry instead of
			// adopting the existing item.
			if (!"FOLDER".equals(conflictingAssetType)) {
				// Recover by creating new folder with unique name.
				renameAndRetry();
				return true;
			}
		} else {
			// Without a parsed body the conflict is reported as an item-already-exists failure.
			addExisting = false;
		}
		
		if(addExisting) {
			oldAssetId = "" + tempAsset.getAssetId();
			assetId = httpHeaders.getFirst("Lynx-Conflicting-AssetId");
			revId = httpHeaders.getFirst("Lynx-Conflicting-RevId");
			LLog.d("NETWORK", "[CreateFolder] Conflict detected, adding, oldAssetId=%s, assetId=%s", oldAssetId, assetId);
			tempAsset.setRevId(revId);
			// The temp asset takes the existing folder's id and revision and then runs the normal
			// success path, which deletes the placeholder and inserts this folder.
			tempAsset.setAssetId(assetId);			
			onSuccess(oldAssetId, tempAsset);
		}
		else {
			// The conflicting name comes from the response header; the caller has already checked
			// that the headers are not null.
			String name =  httpHeaders.getFirst("Lynx-Conflicting-Name");
			notifyMessenger(name, R.string._error_conflict_item_already_exists, Constants.SEND_FOLDER_CREATE_FAILED);
			// this.assetId is needed because the local variable assetId shadows the field.
			handleFailed(this.assetId);
		}
		
		return true;
	}

	/**
	 * Example: an original name of Photos becomes Photos( + current folder timestamp + ). If the
	 * entity, its original name or transferManager is null, nothing is retried, but the conflict
	 * still counts as handled.
	 */
	private void renameAndRetry() {
		if(uploadEntity != null) {
			String originalName = uploadEntity.getOriginalFolderName();
			if(originalName != null) {
				// always create new with folder syntax. 
				String modName = originalName + "(";
				modName += DateUtility.getCurrentDateInFolderTimestampFormat();
				modName += ")";
				uploadEntity.setName(modName);				
				if (transferManager != null) {
					// The retry reuses the same parent, placeholder id and isPermanentChange flag;
					// only the entity's name changes.
					transferManager.createNewFolder(uploadEntity, parentAssetId, assetId, isPermanentChange);
				}
			}			
		}		
	}
}
