/*
 * Acts as the bound background service between the UI and the transfer, database and
 * background-processing layers. UI code binds through LocalBinder and registers a Messenger.
 * Messages posted to mSrvHandler are dispatched by their `what` code to the auth, browse,
 * download, folder-creation and upload paths. Most paths hand work to the TransferManager or post
 * BackgroundProcessor messages to the BackgroundHandler. Their results come back as further
 * messages to mSrvHandler and are relayed to the UI Messenger. Uploads whose parent folder is not
 * yet in sync, or not yet created on the server, wait in uploadMsgsQueue until an
 * AssetStatusObserver reports the folder in sync or SEND_FOLDER_CREATED supplies the server id.
 */
package com.prinolix.cmx.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.prinolix.cmx.android.R;
import com.prinolix.cmx.android.db.AssetManager;
import com.prinolix.cmx.android.exception.LynxException;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.network.APIRequestHandler;
import com.prinolix.cmx.android.network.APIRequestHandlerFactory;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.TransferManager;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.FolderContent;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.network.models.Share;
import com.prinolix.cmx.android.network.models.ShareFile;
import com.prinolix.cmx.android.network.models.SimpleErrorResponse;
import com.prinolix.cmx.android.network.requests.AssetChildrenRequest;
import com.prinolix.cmx.android.network.requests.GetTopLevelAssetsRequest;
import com.prinolix.cmx.android.policy.PolicyManager;
import com.prinolix.cmx.android.sharing.ShareManager;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * AssetManager reports database-level events back through the DBStateListener callbacks
 * onDatabaseOutOfSyncError and onModifiedAssetDelete.
 */
public class LynxService extends Service implements AssetManager.DBStateListener {
	private final IBinder mBinder = new LocalBinder();
	private final List<ConnectionChangeListener> connectionChangeListenerDownload = new ArrayList<ConnectionChangeListener>();
	private final List<ConnectionChangeListener> connectionChangeListenerUpload = new ArrayList<ConnectionChangeListener>();
	private final List<ConnectionChangeListener> connectionChangeListenerPreview = new ArrayList<ConnectionChangeListener>();
	/**
	 * Static, so it is shared by every instance. The first constructor call fills it from the
	 * factory only if nothing was injected, and later instances reuse whatever is stored.
	 */
	private static APIRequestHandler mAPIReqMananger;
	
	/**
	 * Built once in the constructor around the request handler present at that moment. Swapping
	 * the static handler later does not change the handler this TransferManager holds.
	 */
	private final TransferManager mTransMgr;
	
	/**
	 * Parked upload messages, keyed by the parent folder's asset id and kept in arrival order.
	 * While a folder exists only locally, the key is its local id. The map is not synchronized, so
	 * it relies on being touched from the service handler's thread.
	 */
	private final Map<String, List<Message>> uploadMsgsQueue;
	
	private AssetManager mDataMgr = null;
	private Messenger mUIMessenger = null;
	private final BackgroundRequestManager mRequestManager;
	private final BackgroundProcessor backgroundProcessor;
	/**
	 * Holds at most one observer per parent folder, because handleUploadAssetMsg checks for an
	 * existing key before creating one. Entries are removed and unregistered in onFolderInSync,
	 * and onDestroy unregisters whatever remains.
	 */
	private final Map<String, AssetStatusObserver> assetStatusObservers = new HashMap<String, AssetStatusObserver>();
	
	/**
	 * Runs before onCreate, so it avoids anything that needs a Context or the database. mDataMgr
	 * stays null until onCreate assigns it.
	 */
	public LynxService() {
		//Inject actual APIRequestHandler if none was injected
		if (mAPIReqMananger == null)
			mAPIReqMananger = APIRequestHandlerFactory.getRequestHandler(0);
		mTransMgr = new TransferManager(mAPIReqMananger);
		uploadMsgsQueue = new HashMap<String, List<Message>>();
		
		mDataMgr = null;
		mUIMessenger = null;
		mRequestManager = new BackgroundRequestManager();
		LLog.d("SERVICE_MAIN", "DEVICE INFO - name " + Build.MANUFACTURER + "-" + Build.MODEL);
		LLog.d("SERVICE_MAIN", "DEVICE INFO -release " + Build.VERSION.RELEASE);
		// The processor is created here but only attached to the BackgroundHandler in onCreate,
		// and it is detached again in onDestroy.
		backgroundProcessor = new BackgroundProcessor(this);
	}

	
	/**
	 * Allows APIRequestHandler injection.
	 */
	static public void setAPIRequestManager(APIRequestHandler reqMgr) {
		// Must be called before the first service is constructed to reach the TransferManager.
		// onCreate and onDestroy read the static field directly, so replacing it while a service
		// runs changes which handler gets started or stopped.
		mAPIReqMananger = reqMgr;
	}
	
	
	/*******************************************************************
	 * APP LIFECYCLE RELATED METHODS
	 *******************************************************************/
	public class LocalBinder extends Binder {
		public LynxService getService() {
			// Callers in the same process get the service instance itself and can call its public
			// methods directly.
			return LynxService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	/**
	 * Handler that deals with all the service-related requests.
	 */
	private final Handler mSrvHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			LLog.d("LYNX-ASSERT", "LynxService handleMessage, msg=%d", msg.what);
			
			switch (msg.what) {

			// Arrives through the Messenger wrapping this handler that getPolicyManager gives to
			// PolicyManager.
			case PolicyManager.POLICY_SUCCESS: // connectivity or policy changed
				handleConnectivityOrPolicyChange();
				break;
			
			/*
			 * API related messages
			 */
			case Constants.CREATE_FOLDER_ASSET:{ // create folder
				
				// The bundle's "assetId" value is passed as createNewAsset's asset-name argument.
				// A false result happens only on the non-permanent path, when the local asset
				// could not be created.
				if( !createNewAsset(
						(UploadEntity)msg.obj,
						msg.getData().getString("assetId"), 
						msg.getData().getString("parentId"), 
						"FOLDER",
						msg.getData().getBoolean("isPermanentChange") ))
				{
					onCreateFolderFailed();
				}
				
				// Logged even when creation failed above.
				LLog.i("SERVICE_MAIN", "New folder will be created");
	    	}
				break;
			case Constants.BROWSE_ASSET: // browse asset
				browseAsset(
					(String)msg.getData().get("assetId"));
				break;
			case Constants.GET_AUTH_PROVIDER: // authenticate with code
				// Only the code flow carries a payload: msg.obj holds the code string. The token
				// and refresh flows pass null.
				mTransMgr.performAuthOperation(RequestType.CODE, (String)msg.obj);
				break;
			case Constants.GET_AUTH_TOKEN: // authenticate with token
				mTransMgr.performAuthOperation(RequestType.TOKEN, null);
				
				break;
			case Constants.GET_REFRESH_TOKEN: // re-authenticate with refresh token
				mTransMgr.performAuthOperation(RequestType.REFRESH_TOKEN, null);
				break;

			case Constants.DELETE_ASSET_BRIEFCASE: { // delete asset from briefcase
				// A message with no bundle is ignored rather than deleting with default values.
				Bundle data = msg.getData();
				if (data != null) {
					deleteAssetFromBriefcase(
						data.getString("assetId"),
						data.getLong("revision"),
						data.getBoolean("isBackupAsset"));
				}
			}
				break;

			case Constants.SEND_AUTHAPI_FAILED:
				sendMessageToUI(msg, "SEND_AUTHAPI_FAILED");
				break;
				
			case Constants.DOWNLOAD_ASSET: // download asset
				// A non-null obj selects the backup-asset download path in downloadAsset, and null
				// means a sync asset.
				BackupAsset bAsset = (BackupAsset) msg.obj;
				downloadAsset(msg.getData(),msg.arg1, bAsset);
				break;
				
			// These two codes are accepted and deliberately do nothing, so they do not reach the
			// unhandled-message warning in the default case.
			case Constants.INIT_SYNC:				
			case Constants.GET_USER_DEVICES_WORKSPACES:
				break;
			case Constants.CANCEL_REQUEST: // API request canceled
				// arg1 identifies the request to cancel in the request manager. arg2 names which
				// kind of operation to roll back locally.
				mRequestManager.cancelRequest(msg.arg1);
				switch (msg.arg2) {
				case Constants.DOWNLOAD_ASSET:
					BackgroundHandlerHelper.cancelDownload(null, -1L);
					break;
				case Constants.CREATE_FOLDER_ASSET:
					// Folder cancel drops the pending entries from the transfer queue, then
					// deletes every local asset still marked REVISION_UPLOAD_REQUIRED.
					mTransMgr.removeAssetFromUploadQueue();
					removeAssets();
					break ;
				case Constants.UPLOAD_ASSET:
					// Clears the parked uploads of every folder, not just one. It then deletes the
					// pending local assets and asks the BackgroundProcessor to stop the file
					// upload in progress.
					onUploadCanceled();
					
					removeAssets();
					BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_UPLOAD_FILE_CANCEL);
					break ;
				default:
					break;
				}
				break;
			case Constants.CANCEL_GET_AUTH_PROVIDER:
				mTransMgr.canceldAuthOperation();
				break;
			case Constants.UPLOAD_ASSET:
				// UPLOAD HANDLE MSG		
				handleUploadAssetMsg(msg);
				
				break;				
			case Constants.SEND_UPLOAD_PROGRESS:
				sendMessageToUI(msg, "SEND_UPLOAD_PROGRESS");
				break;
			case Constants.SEND_UPLOAD_COMMIT_POST_WORK: // upload committed
				// The commit response and the copy path travel in the bundle under "response" and
				// "stringValue1", and the uploaded entity travels in obj.
				String response = msg.getData().getString("response");
				String copyPath = msg.getData().getString("stringValue1");				
				UploadEntity ue = (UploadEntity) msg.obj;
				postUploadCommitWork(response, ue, copyPath);
				break;
			case Constants.SEND_UPLOAD_FAILED: // upload failed
				handleUploadFailedMessage(msg);
				break;
			case Constants.SEND_UPLOAD_FAILED_CONFLICT: // upload conflict detected
				onUploadConflictDetected(msg);
				break;
				
			case Constants.SEND_GET_DEVICE_CONFIG_FAILED:
				LynxPreferences lynxPref = 
						LynxPreferences.getPreferences();
				// When preferences are missing, nothing happens. When sync/share is enabled, the
				// configuration is requested again instead of reporting the failure; the UI is
				// told only when the feature is off.
				if (lynxPref 
						!= null) 
				{
					if(lynxPref.getDeviceConfiguration().getIsSyncShareEnabled()) {
						getDeviceConfigurationChanges();
					}	
					else	
					{	
						sendMessageToUI(msg, "SEND_GET_DEVICE_CONFIG_FAILED");
					}
				}
				break;

			case Constants.SEND_FOLDER_CREATED: // folder created on server
				// "assetId" is the folder's local id and "assetId2" its server id. onFolderCreated
				// uses them to re-target parked uploads.
				onFolderCreated(msg.getData().getString("assetId"), msg.getData().getString("assetId2"));
				break;
			case Constants.SEND_FOLDER_CREATE_FAILED: // folder creation failed
				onFolderCreateFailed(msg.getData().getString("assetId"));
				break;

			case Constants.SEND_DEVICE_DELETED:
			// Both codes are relayed unchanged. The label only distinguishes the log line if
			// sending fails.
			case Constants.SEND_APP_DATA_DELETED: // the app's data deleted, after the device was deleted
				sendMessageToUI(msg, "SEND_DEVICE_DELETED");
				break;
			case Constants.SEND_SYNC_FEATURE_DISABLED:
				sendMessageToUI(msg, "SEND_SYNC_FEATURE_DISABLED");
				break;
			default:
				LLog.w("SERVICE_MAIN", "Message received, but not handled, msg=" + msg.what);
				break;
			}
		}

		// Sends a copy because the incoming message is still being dispatched and is recycled by
		// the Looper after handleMessage returns. A RemoteException from a dead UI process is only
		// logged.
		private void sendMessageToUI(Message msg, String debugInfo) {
			try {
				Message uiMsg = Message.obtain(msg);
				mUIMessenger.send(uiMsg);
			} catch (RemoteException e) {
				LLog.w("SERVICE_MAIN", "Failed to send message - " + debugInfo, e);
			}
    	}

		/**
		 * Handles failed upload messages and asks the UI to retry the request.
		 * @param msg A Message to be processed.
		 */
		private void handleUploadFailedMessage(Message msg) {
			// The checks run in order, and the first match wins. For a SpiceException,
			// Utility.handleException runs first, and a 401 cause adds a second SEND_API_FAILED
			// with arg2 8. A LynxException forwards its own message code. An SSL handshake failure
			// wrapped in ResourceAccessException sends arg2 6. Anything else, including a null
			// obj, sends arg2 8.
			if (msg.obj instanceof SpiceException) 
			{
				SpiceException se = (SpiceException) msg.obj;
				Utility.handleException(se, RequestType.UPLOAD_FILE, mUIMessenger);
				if ((se.getCause() instanceof HttpClientErrorException) 
						&& (((HttpClientErrorException)se.getCause()).getStatusCode() == HttpStatus.UNAUTHORIZED))
				{
					Message uiMsg = Message.obtain();
					uiMsg.what = Constants.SEND_API_FAILED;
					uiMsg.arg1 = RequestType.UPLOAD_FILE.getValue();
					uiMsg.arg2 = 8;
					Utility.sendMessage(LynxService.this.getUIMessenger(), uiMsg);
				}
			}
			else if (msg.obj instanceof LynxException) {
				LynxException lynxException = (LynxException) msg.obj;
				Message uiMsg = Message.obtain();
				uiMsg.what = Constants.SEND_API_FAILED;
				uiMsg.arg1 = RequestType.UPLOAD_FILE.getValue();
				uiMsg.arg2 = lynxException.getMessageCode();
				Utility.sendMessage(LynxService.this.getUIMessenger(), uiMsg);
			} else if (msg.obj instanceof ResourceAccessException && ((ResourceAccessException)msg.obj).getCause() instanceof SSLHandshakeException) {
				Message uiMsg = Message.obtain();
				uiMsg.what = Constants.SEND_API_FAILED;
				uiMsg.arg1 = RequestType.UPLOAD_FILE.getValue();
				uiMsg.arg2 = 6;
				Utility.sendMessage(LynxService.this.getUIMessenger(), uiMsg);
			} else {
				//Try a default exception code.
				LLog.w("SERVICE_MAIN", "Unknown error, obj=" + msg.obj);
				Message uiMsg = Message.obtain();
				uiMsg.what = Constants.SEND_API_FAILED;
				uiMsg.arg1 = RequestType.UPLOAD_FILE.getValue();
				uiMsg.arg2 = 8;
				Utility.sendMessage(LynxService.this.getUIMessenger(), uiMsg);
			}
			
		}
		
		/**
		 * Handler for upload messages. Called when a new file upload is required.
		 */
		private void handleUploadAssetMsg(final Message msg) {		
			// We need a persist access to parentAssetId
			final String parentAssetId = msg.getData().getString("parentId");
			// Any status other than ASSET_INSYNC, such as a folder still syncing or only created
			// locally, postpones the upload.
			int parentAssetStatus = LynxService.this.getAssetManager().getAssetStatus(parentAssetId);			
			if (parentAssetStatus != AssetManager.ASSET_INSYNC) {// the parent asset is not in sync yet
				
				// Parks a copy, because the original is recycled once handleMessage returns.
				// Message.obtain(Message) keeps the same obj and a copy of the data bundle.
				queueUploadMsg(parentAssetId, Message.obtain(msg));
				LLog.i("SERVICE_MAIN", "handleUploadAssetMsg parent="+parentAssetId+" not is sync, upload postponed...");
				// One observer per folder is enough. Later uploads into the same folder only join
				// its queue.
				if (assetStatusObservers.containsKey(parentAssetId)) {
					return; // the folder is observed already
				}
				
				// The observer is given the status at registration time as its starting point.
				// Only a change to ASSET_INSYNC releases the queue, and other status changes are
				// ignored.
				AssetStatusObserver assetStatusObserver = new AssetStatusObserver(
					parentAssetId,
					parentAssetStatus,
					LynxService.this.getContentResolver(),
					new AssetStatusObserver.AssetStatusListener() 
					{
						@Override
						public void onAssetStatusChanged(String assetId,
								int oldStatus, int newStatus) 
						{
							if (newStatus == AssetManager.ASSET_INSYNC) {
								onFolderInSync(parentAssetId);
							}
						}
					}
				);
				
				assetStatusObserver.register();
				assetStatusObservers.put(parentAssetId, assetStatusObserver);
				
			}	
			else
			{
				UploadEntity uploadMetaatData = (UploadEntity) msg.obj;
				String assetId = msg.getData().getString("assetId");
				// The parent is already in sync, so the upload goes straight to doUpload.
				doUpload(uploadMetaatData, assetId, parentAssetId);
				
			}
			
		}		
    };

    public void clearSyncDBOnSyncDisabled(){
    	// The sync downloads path is passed with a trailing separator appended.
    	mDataMgr.deleteDBOnSyncFeatureDisabled(Utility.getDownloadsSyncPath(this.getApplicationContext())+File.separator);
    }
    


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	LLog.i("SERVICE_MAIN", "Service Started.");
    	// START_STICKY asks the system to recreate the service after it is killed for memory. On
    	// that restart onStartCommand receives a null intent.
    	return START_STICKY;
    }
    
    /**
     * Called when the Service comes to an end of LifeCycle
     */
    @Override
    public void onDestroy() 
    {
    	LLog.i("SERVICE_MAIN", "Service Destroyed.");

    	super.onDestroy();
    	// Stops the request handler first and then the data manager. The data manager is null if
    	// onCreate never ran, hence the check.
    	mAPIReqMananger.stop();
    	if (mDataMgr != null) {
    		mDataMgr.stop();
    	}

		// Unregisters every observer still waiting for a folder, so none outlive the service.
		for (AssetStatusObserver assetStatusObserver : assetStatusObservers.values()) {
			assetStatusObserver.unregister();
		}
		backgroundProcessor.stopNotifications();
		// Detaching the processor and resetting the SyncManager and PolicyManager singletons means
		// a later service instance builds fresh ones bound to itself.
		BackgroundHandler.getInstance().attachBackgroundProcessor(null);
		getSyncManager().clearChangeListeners(); 
		SyncManager.setInstance(null);
		PolicyManager.resetPolicyManager();
		
    }
    
    /**
     * Called only when the Service needs to be brought up.
     */
    @Override
	public void onCreate() {
    	LLog.i("SERVICE_MAIN", "Service Created.");
    	super.onCreate();
    	// mDataMgr is assigned here. Most handler cases and getters dereference it, so they rely
    	// on onCreate having run.
    	mDataMgr = AssetManager.getInstance();
    	mDataMgr.start(this, this); 
		mAPIReqMananger.start(getApplicationContext());

		// Pairs with the detach in onDestroy. From here on, BackgroundHandler messages are
		// processed by this service's processor.
		BackgroundHandler.getInstance().attachBackgroundProcessor(backgroundProcessor);
    }
	

    /*******************************************************************
	 * REQUEST INITIATION METHODS
	 *******************************************************************/
	
    /**
     * Register the calling activity's Messenger, so that Service can send messages to it.
     * @param messenger Messenger instance of the Caller.
     */
	public void addUiMessenger(Messenger messenger) {
		// Replaces any earlier messenger, so only the most recently registered UI receives
		// messages. The TransferManager is then connected with the database manager from onCreate
		// and this messenger.
		mUIMessenger = messenger;
		
		mTransMgr.connect(getApplicationContext(),mDataMgr, mUIMessenger);

		Message msg = new Message();
		msg.what = Constants.SEND_REGISTRATION_COMPLETE;

		try 
		{
			// Confirms registration to the UI. A failure is only printed.
			mUIMessenger.send(msg);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A brand-new file, meaning no assetId and not modified, whose name already exists in the
	 * parent is turned into an update of that asset at its latest revision. For example, uploading
	 * "a.txt" into a folder where the database holds "a.txt" as id X at revision 5 sets isUpdate,
	 * assetId X and revision 5 on the entity. The bundle's "assetId" stays null.
	 */
	private void doUpload(UploadEntity uploadMetaatData, String assetId, String	parentAssetId)
	{
		if(assetId == null && !uploadMetaatData.isModified()) 
		{
			String existingAssetId = checkIfAssetExists(parentAssetId, uploadMetaatData.getName());		
			if(existingAssetId != null) 
			{
				uploadMetaatData.setIsUpdate(true);
				uploadMetaatData.setAssetId(existingAssetId);
				
				long assetLatestRevision = getAssetLatestRevision(existingAssetId);
				uploadMetaatData.setRevision(assetLatestRevision);
				LLog.d("SERVICE_MAIN", "Updating asset assetId="+assetId+" revision="+assetLatestRevision+" entity="+uploadMetaatData.getContent());
			}
		}
		
		// Builds the MSG_UPLOAD_FILE message with the same bundle keys, and the entity in obj, for
		// the BackgroundProcessor.
		Message uploadMessage = Message.obtain();
		uploadMessage.what = BackgroundProcessor.MSG_UPLOAD_FILE;
		
		Bundle uploadBundle = new Bundle();	
		uploadBundle.putString("assetId", assetId);
		uploadBundle.putString("parentId", parentAssetId);
		uploadMessage.setData(uploadBundle);
		
		uploadMessage.obj = uploadMetaatData;
		
		// The status of the parent's latest revision tells whether the folder still exists only
		// locally and must be created first.
		long revision = mDataMgr.getAssetLatestRevision(parentAssetId);
		int syncStatus = mDataMgr.getAssetRevisionStatus(parentAssetId, revision);
		
		//create folder first then execute upload
		requestFoldersCreate();
		if(syncStatus == AssetManager.REVISION_UPLOAD_REQUIRED)
		{
			LLog.i("SERVICE_MAIN", "Upload of '%s' delayed because target folder is not yet created.",uploadMetaatData.getName());
			queueUploadMsg(parentAssetId, uploadMessage);
		}
		else
		{
			BackgroundHandler.getInstance().getHandler().sendMessage(uploadMessage);	
		}
	}
	
	/**
	 * Keeps the upload message until the folder is in sync or created; a folder may wait for several uploads.
	 */
	private void queueUploadMsg(String parentAssetId, Message uploadMessage) {
		// The first message for a folder creates its list. Later ones append, so a folder can hold
		// several waiting uploads.
		if (!uploadMsgsQueue.containsKey(parentAssetId)) {
			uploadMsgsQueue.put(parentAssetId, new ArrayList<Message>());
		}
		uploadMsgsQueue.get(parentAssetId).add(uploadMessage);
	}
	
	/**
	 * Notifies the UI that the folder could not be created.
	 */
	private void onCreateFolderFailed() {
		// Without a registered UI there is no one to tell, so the failure is dropped.
		if (mUIMessenger == null) {
			return;
		}
		Message uiMsg = Message.obtain();
    	uiMsg.what = Constants.SEND_FOLDER_CREATE_FAILED;
    	// obj carries the string resource id for the UI to display.
    	uiMsg.obj = R.string._create_folder_failed_try_again;
		try
		{
			mUIMessenger.send(uiMsg);
		}
		catch (RemoteException e) 
		{
			LLog.d("SERVICE_MAIN","Failed to send message, msg=" +  uiMsg.what);
		}
	}
	
	/**
	 * Each Asset becomes a ShareFile from its id and its revision parsed as a Long. A non-numeric
	 * revision id throws NumberFormatException here, before anything is queued. The share and the
	 * response listener travel together in an ObjectPair for the BackgroundProcessor.
	 */
	public void shareAssets(String message, int permissions, String shareName, List<Asset> assetIds, List<String> userIds, ShareManager.ShareAPIResponseListener responseListener) {
        ShareFile[] shareFiles = new ShareFile[assetIds.size()];

        for (int i = 0; i < assetIds.size(); i++) {
            Asset asset = assetIds.get(i);
            Long revId = Long.valueOf(asset.getRevId());
            shareFiles[i] = ShareFile.createShareFile(asset.getAssetId(), revId);
        }

        String[] shareUserIds = userIds.toArray(new String[userIds.size()]);
        Share share = Share.createShare(message, permissions, shareName, shareFiles, shareUserIds);
		Message msg = Message.obtain();
		msg.what = BackgroundProcessor.MSG_SHARE_ASSETS;
		msg.obj = new ObjectPair(share,responseListener);
		BackgroundHandler.getInstance().sendMessage(msg);
	}

	/**
	 * Posted at the front of the background queue, so a search overtakes uploads and shares
	 * already waiting. arg1 carries the offset and arg2 the limit, and the query goes under
	 * "stringValue1".
	 */
	public void searchUsers(String query, int offset, int limit, RequestListener<ObjectPair> listener) {
        final Message msg = Message.obtain();
        msg.what = BackgroundProcessor.MSG_SEARCH_USERS;
        msg.obj = listener;
        msg.arg1 = offset;
        msg.arg2 = limit;
		Bundle data = new Bundle();
		data.putString("stringValue1", query);
		msg.setData(data);
		BackgroundHandler.getInstance().sendMessageAtFrontOfQueue(msg);
	}
	
	
	/*******************************************************************
	 * RESULT TAKING METHODS
	 *******************************************************************/
	
	private void onUploadConflictDetected(Message msg) {			
		// Renames the incoming keys for the UI: "assetName" becomes "fileName" and "parentId"
		// becomes "parentAssetId". The conflicting-asset values are copied under their own keys.
		String parentId = msg.getData().getString("parentId");
		SimpleErrorResponse.MessageCode messageCode = SimpleErrorResponse.MessageCode.fromValue(msg.getData().getString("messageCode"));
		String fileName = msg.getData().getString("assetName");		
		
		Message uiMsg = Message.obtain();
    	uiMsg.what = Constants.SEND_UPLOAD_FAILED_CONFLICT;
		//cache meta data in case the target folder or file is deleted	
		LLog.d("UploadManager", "onUploadConflictDetected");
		Bundle data = new Bundle();
		data.putString("messageCode", messageCode.toString());
		data.putString("fileName", fileName);
		data.putString("parentAssetId",parentId);
		data.putString("Lynx-Conflicting-AssetId",msg.getData().getString("Lynx-Conflicting-AssetId"));
		data.putString("Lynx-Conflicting-RevId",msg.getData().getString("Lynx-Conflicting-RevId"));
		data.putString("Lynx-Conflicting-Name",msg.getData().getString("Lynx-Conflicting-Name"));
		data.putString("Lynx-Conflicting-Asset-Type",msg.getData().getString("Lynx-Conflicting-Asset-Type"));
		data.putString("folderName", mDataMgr.getAssetName(parentId));
		uiMsg.setData(data);
		
		Utility.sendMessage(mUIMessenger, uiMsg);
	}
		
	/**
	 * Releases the uploads parked under the folder's local id, in arrival order. Each one's
	 * parentId is rewritten to the server id before it goes to the background handler. For
	 * example, two uploads waiting on local folder L are both sent with parentId S once the server
	 * reports S.
	 */
	private void onFolderCreated(String oldAssetId, String newAssetId) {
		
		LLog.d("FileUploadTask", "onFolderCreated oldAssetId=" + oldAssetId + " newAssetId=" + newAssetId);
		
		if(uploadMsgsQueue.containsKey(oldAssetId))
		{
			for (Message uploadMessage : uploadMsgsQueue.remove(oldAssetId)) {
				uploadMessage.getData().putString("parentId", newAssetId);
				BackgroundHandler.getInstance().getHandler().sendMessage(uploadMessage);
			}
		}
	}

	/**
	 * Drops every upload parked for the folder. The UI is not notified from here.
	 */
	private void onFolderCreateFailed(String parentAssetId) {
		if(uploadMsgsQueue.containsKey(parentAssetId))
		{
			uploadMsgsQueue.remove(parentAssetId);
		
		}
	}
	
	/**
	 * The observer is removed before the queue is drained, so later status changes for this folder
	 * do not re-enter. Each parked message goes back through doUpload, which may park it again if
	 * the folder still needs creating.
	 */
	private void onFolderInSync(String parentAssetId) {		
		AssetStatusObserver assetStatusObserver = assetStatusObservers.remove(parentAssetId);
		if (assetStatusObserver != null) {
			LLog.d("SERVICE_MAIN", "onFolderInSync unregistering");
			assetStatusObserver.unregister();
		}
		
		if (uploadMsgsQueue.containsKey(parentAssetId))
		{
			LLog.i("SERVICE_MAIN", "onFolderInSync folder="+parentAssetId+" is now in sync, starting upload...");
			
			for (Message uploadMessage : uploadMsgsQueue.remove(parentAssetId)) {
				final String parentId = uploadMessage.getData().getString("parentId");
				
				UploadEntity uploadMetaatData = (UploadEntity) uploadMessage.obj;
				String assetId = uploadMessage.getData().getString("assetId");
				doUpload(uploadMetaatData, assetId, parentId);
			}
		}
	}
	
	private void onUploadCanceled() {
		LLog.d("SERVICE_MAIN", "LynxService.onUploadCanceled() called");
		// Clears the queues of all folders at once.
		uploadMsgsQueue.clear();
	}
	
	// Getters for the handlers
	public Handler getServiceHandler() 
	{
		return mSrvHandler;
	}
	
	/*******************************************************************
	 * API REQUEST MANAGER
	 *******************************************************************/
	
	public void browseAsset(String assetId) {

		// Fetches only assets marked ASSET_NOT_INSYNC that the SyncManager is not already
		// synchronizing, which avoids duplicate browse requests. Any other status does nothing.
		if (mDataMgr.getAssetStatus(assetId) == AssetManager.ASSET_NOT_INSYNC) {
			LLog.d("SERVICE_MAIN", "Asset not in database - %s", assetId);
			if (!getSyncManager().isAssetSynchronizing(assetId)) {
				mTransMgr.browseAsset(assetId, false);
			} else {
				LLog.d("SERVICE_MAIN", "Asset already syncing - %s", assetId);
			}
		} else {
			LLog.d("SERVICE_MAIN", "Asset is already in database - %s", assetId);
		}
	}
	
		
	/**
	 * Backup assets take their revision ("revisionsId") and name ("name") from the bundle. Sync
	 * assets take them from the database's latest revision. The download is skipped when that
	 * revision's content is already REVISION_CONTENT_INSYNC.
	 */
	private void downloadAsset(Bundle data, int size, BackupAsset asset) {
		boolean isBackupAsset = (asset != null);
		String assetId = data.getString("assetId");
		long revisionId = isBackupAsset ? data.getLong("revisionsId")
				: mDataMgr.getAssetLatestRevision(assetId);
		int revStatus = mDataMgr.getAssetRevisionStatus(assetId, revisionId);
		
		if(revStatus == AssetManager.REVISION_CONTENT_INSYNC)
		{
			LLog.i("LYNX-ASSERT", "Asset already downloaded: " + assetId);
			return;
		}
		
		String assetName = isBackupAsset ? data.getString("name") : mDataMgr
				.getAssetName(assetId);
		if (isBackupAsset) {
			LLog.i("LYNX-ASSERT", "Backup Asset will be downloaded: " + assetId);
			BackgroundHandlerHelper.download(assetId, revisionId, assetName,
					asset);
		} else {
			LLog.i("LYNX-ASSERT", "Sync Asset will be downloaded: " + assetId);
			BackgroundHandlerHelper.download(assetId, revisionId, assetName);
		}
	}
	
	/**
	 * Collects every asset the database returns for REVISION_UPLOAD_REQUIRED. Non-folders are
	 * skipped, and the folders are queued in lexicographic order of their asset ids.
	 */
	private void requestFoldersCreate()
	{
		Asset[] assets = mDataMgr.getAssetsWithStatus(AssetManager.REVISION_UPLOAD_REQUIRED);
		List<Asset> foldersWithoutSubFolders = new ArrayList<Asset>();
		
		if(assets != null)
		{
			Arrays.sort(assets, new Comparator<Asset>() {

				@Override
				public int compare(Asset asset0, Asset asset1) {
					return asset0.getAssetId().compareTo(asset1.getAssetId());
				}
			});
			
			for (int i = 0; i < assets.length; i++) 
			{
				
				final Asset asset = assets[i];
			
				if(!"FOLDER".equals(asset.getType()))
				{
					continue;
				}
				
				UploadEntity uploadMetaData = new UploadEntity(asset.getName(), "FOLDER");
				
				mTransMgr.addPendingUploadAssets( uploadMetaData, asset, false);
				foldersWithoutSubFolders.add(asset);
			}
		}
		
		// Listen for folder changes only if there are folders to create.
		if(foldersWithoutSubFolders.size() >= 1) 
		{
			mTransMgr.listenForFolderChanges(foldersWithoutSubFolders);
		}
		mTransMgr.addAssetToUploadQueue();
	}
	
	
	/**
	 * Deletes every asset still marked REVISION_UPLOAD_REQUIRED from the local database, using
	 * deleteFolder for folders and deleteAsset for anything else.
	 */
	protected void removeAssets()
	{
		Asset[] assets = mDataMgr.getAssetsWithStatus(AssetManager.REVISION_UPLOAD_REQUIRED);
		if(assets != null)
		{
			for (int i = 0; i < assets.length; i++) 
			{
				if(assets[i].getType().contentEquals("FOLDER"))
				{
					LLog.i("LynxService", "Remove FOLDER with name: " + assets[i].getName() );
					mDataMgr.deleteFolder(assets[i].getAssetId());
				}
				else
				{
					LLog.i("LynxService", "Remove FILE with name: " + assets[i].getName() );
					mDataMgr.deleteAsset(assets[i].getAssetId());
				}
			}
		}
	}
	private void deleteAssetFromBriefcase(String assetId,long revisionId,boolean isBackupAsset)
	{
		mDataMgr.deleteAssetFromBriefcase(assetId, revisionId,
				isBackupAsset);
	}
	
	
	/**
	 * Creates a new folder on the server, or a new local asset and notifies the UI
	 * when it is a folder.
	 * 
	 * @return false if the local asset could not be created
	 */
	protected boolean createNewAsset( UploadEntity uploadMetaData,String assetName, String parentAssetId, String type, boolean isPermanentChange)
	{
		// The permanent path asks the server to create the folder and returns true at once. Its
		// outcome arrives later as SEND_FOLDER_CREATED or SEND_FOLDER_CREATE_FAILED. The current
		// time in milliseconds is sent as the fallback move revision id string.
		if(isPermanentChange)
		{
			long fallbackMoveRevId = System.currentTimeMillis();
			mTransMgr.createNewFolder(uploadMetaData, parentAssetId, String.valueOf(fallbackMoveRevId),true);
		}
		else
		{
			// The non-permanent path creates the asset only in the local database. A null result
			// is the only way this method returns false.
			Asset create = mDataMgr.createNewAsset( assetName,parentAssetId,type);
			if(create == null)
			{
				return false;
			}
			
			if(mUIMessenger != null)
			{
				// Only a new folder is announced, with its asset id in obj. Without a UI
				// messenger, the result is still true.
				if("FOLDER".equals(create.getType()))
				{
					Message msg = Message.obtain();
					msg.what = Constants.SEND_FOLDER_CREATED_NOT_PERMANENT;
					msg.obj = create.getAssetId();
					Utility.sendMessage(mUIMessenger, msg);
				}
			}
		}
		return true;
	}
	
	//Checks if the assetId exists(Asset was already downloaded)
	public String checkIfAssetExists(String parentAssetId, String assetName)
	{
		return mDataMgr.checkIfAssetExists(parentAssetId, assetName);
	}
	public String getAssetName(String assetId)
	{
		return mDataMgr.getAssetName(assetId);
	}
	public long getAssetLatestRevision(String assetId)
	{
		return mDataMgr.getAssetLatestRevision(assetId);
	}
	public Asset getAsset(String assetId, long revId)
	{
		return mDataMgr.getAsset(assetId, revId);
	}
	public String constructPathToAsset(String assetId)
	{
		return mDataMgr.constructPathToAsset(assetId);
	}
	
	/**
	 * The field is final, so the lock only serializes calls to this getter.
	 */
	public synchronized TransferManager getTransferManager() 
	{
		return mTransMgr;
	}

 
	public void deleteDatabaseContent() 
	{
		mDataMgr.deleteDatabaseContent();
	}



	/**
	 * Routed through the service handler so it reaches the SEND_APP_DATA_DELETED case, which
	 * relays it to the UI.
	 */
	protected void sendAppDataDeletedMsgToUI()
	{
		Message uiMsg = Message.obtain();
		uiMsg.what = Constants.SEND_APP_DATA_DELETED;		
		getServiceHandler().sendMessage(uiMsg);
	}


	/**
	 * Called when an upload was committed. Stores the uploaded asset in the
	 * database, copies the uploaded file and notifies the UI.
	 * 
	 * @param response the commit response
	 * @param metaData the uploaded entity
	 * @param copyPath path of the file copy, may be null
	 */
	private void postUploadCommitWork(String response, UploadEntity metaData, String copyPath) {

		LLog.i("SERVICE_MAIN", "Upload commit result = " + response);
		
		boolean isUpdate = false;
		boolean isModified = false;
		// The commit response is turned into the asset the server now holds.
		Asset asset = Utility.readAsset(response);
		
		if (mTransMgr != null) 
		{
			// Insert a new revision for updated assets
			if (metaData.isUpdate()) 
			{
				mDataMgr.insertAssetAsNewRevision(asset, true);
				isUpdate = true;				
			} 
			else if (metaData.isModified()) 
			{
				isModified = true;	
			}
		}
		
		// New and modified uploads are inserted as assets under the parent the server reports.
		if (!isUpdate) 
		{
			mDataMgr.insertAsset(asset, asset.getParentId());
		}
		
		//Mark revision as completely downloaded
		mDataMgr.updateRevisionStatus(asset.getRevId(), asset.getAssetId(), AssetManager.REVISION_CONTENT_INSYNC);
		
		if (mTransMgr != null)
		{
			//Copy the file 
			if(copyPath != null)
			{
				// Stores the local copy under the server's asset id and revision. Without a copy
				// path, only a warning is logged.
				mTransMgr.persistsUploadedFile(mDataMgr,asset.getAssetId(), Long.parseLong(asset.getRevId()),metaData, copyPath);
			}
			else
			{
				LLog.w("SERVICE_MAIN", "There is no file copy path specified.");
			}
			
			// Removes the superseded revision from the briefcase, and the original revision too
			// when it differs. For example, revision 5 with original 3 deletes both 5 and 3.
			if (metaData.isUpdate()) 
			{
				mDataMgr.deleteAssetFromBriefcase(asset.getAssetId(), metaData.getRevision(), false);
				if(metaData.getRevision() != null
						&&metaData.getOriginalRevision() != null 
						&& !metaData.getRevision().equals(metaData.getOriginalRevision()))
				{
					mDataMgr.deleteAssetFromBriefcase(asset.getAssetId(), metaData.getOriginalRevision(), false);
				}
			}
		}
		
		
		//Delete local files from Cache
		if(metaData.isLocalModifiedFile() && metaData != null && metaData.getContent() != null)
		{
			File f = new File(metaData.getContent().getPath());
			if(!f.delete())
			{
				LLog.w("SERVICE_MAIN", "Failed to delete a file %s", f.getAbsolutePath());
			}
			
		}

		//Delete old revision of asset when it was modified
		if(isModified && mTransMgr != null)
		{
			mDataMgr.deleteAssetFromBriefcase(metaData.getAssetId(), metaData.getRevision(), false);
		}
		// When an in-app update ended up under a different asset id than the original, the
		// original is removed from the briefcase and its revisions are marked
		// REVISION_METADATA_IN_SYNC.
		if(metaData.isUpdate() && metaData.isUploadWithinApp() && !metaData.getAssetId().equals(metaData.getOriginalAssetId())) 
		{
			mDataMgr.deleteAssetFromBriefcase(metaData.getOriginalAssetId(), false);
			mDataMgr.updateAssetRevisionStatuses(metaData.getOriginalAssetId(), AssetManager.REVISION_METADATA_IN_SYNC);
		}
		
		//Send upload message to UI
		if(!getPolicyManager().isSyncEnabledAsFeature())
		{
			BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_CLEAR_SYNC_DB_SYNC_DISABLED);
		}
		else
		{
			Bundle pathBundle = new Bundle();			
			pathBundle.putString("assetId", asset.getAssetId());
			pathBundle.putString("stringValue1", prepareAssetPath(asset.getParentId()));
			Message uploadCommitedMsg = Message.obtain();
			uploadCommitedMsg.what = Constants.SEND_UPLOAD_FINISHED;
			uploadCommitedMsg.setData(pathBundle);
			Utility.sendMessage(mUIMessenger, uploadCommitedMsg);	
		}
		
		
		
	}
	
	/**
	 * Walks parent links up to the root, prepending "id:name" for each ancestor. The starting id
	 * appears without a name. For example, P under Q ("Docs") under R ("Root") gives
	 * "R:Root,Q:Docs,P". The result is empty when the id or the manager is null.
	 */
	private String prepareAssetPath(String assetId) 
	{
		String bc = "";	
		if(mDataMgr != null && assetId != null)
		{
			bc = assetId;
			while (assetId != null)
			{
				assetId = mDataMgr.getParentAssetId(assetId);
				if (assetId != null)
				{	
					bc = assetId + ":" + mDataMgr.getAssetName(assetId) + "," + bc;
				}
			}
		}		
		return bc;
	}
	
	public AssetManager getAssetManager() 
	{
		return mDataMgr;
	}


	@Override
	public void onDatabaseOutOfSyncError() {
		// Clears both change ids and the cached user devices so that tracking starts afresh. It
		// then requests the device configuration again and tells the UI the database was out of
		// sync.
		LynxPreferences.getPreferences().putFirstChangeId("");
		LynxPreferences.getPreferences().putLastChangeId("");
		LynxContext.getAppContext().setUserDevices(null);
		getDeviceConfigurationChanges();
		Message uiMsg = Message.obtain();
		uiMsg.what = Constants.SEND_DB_OUT_OF_SYNC;
		Utility.sendMessage(
				mUIMessenger, 
				uiMsg
		);
	}
	/*******************************************************************
	 * Caching policy and util methods
	 *******************************************************************/
	// Getters for policy fields
	
	public PolicyManager getPolicyManager (){
		// Hands PolicyManager a Messenger on this service's handler, which is how POLICY_SUCCESS
		// messages reach mSrvHandler.
		return PolicyManager.getPolicyManager(mTransMgr, 
				new Messenger(getServiceHandler()), 
				getApplicationContext());
	}
	
	public SyncManager getSyncManager() 
	{
		// Passes the current UI messenger, which is null until addUiMessenger has run.
		return SyncManager.getSyncManager(mTransMgr, mDataMgr, mUIMessenger);
	}
	public Messenger getUIMessenger() {
		return mUIMessenger;
	}

	// Listeners for connection change and policy change
	public interface ConnectionChangeListener {
		void onConnectionChange(LynxService service);
	}

	/**
	 * Each list has its own lock, so registering in one group does not wait on the others.
	 */
	public void registerConnectivityChangeListenerDownload(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerDownload) {
			connectionChangeListenerDownload.add(l);
		}
	}
	public void registerConnectivityChangeListenerUpload(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerUpload){
			connectionChangeListenerUpload.add(l);
		}
	}
	public void registerConnectivityChangeListenerPreview(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerPreview) {
			connectionChangeListenerPreview.add(l);
		}
	}

	public void unregisterConnectivityChangeListenerDownload(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerDownload){
			connectionChangeListenerDownload.remove(l);
		}
	}
	
	public void unregisterConnectivityChangeListenerUpload(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerUpload){
			connectionChangeListenerUpload.remove(l);
		}
	}
	
	public void unregisterConnectivityChangeListenerPreview(ConnectionChangeListener l) {
		synchronized(connectionChangeListenerPreview){
			connectionChangeListenerPreview.remove(l);
		}
	}

	// Notify all registered listeners of network or policy changes
	public synchronized void handleConnectivityOrPolicyChange() {

		for(ConnectionChangeListener listener:new ArrayList<ConnectionChangeListener>(connectionChangeListenerDownload))
		{
			if (listener != null) {
				try 
				{
						listener.onConnectionChange(this);
				} catch (Exception ee )
				{
					LLog.d("SERVICE_MAIN", Log.getStackTraceString(ee));
				}

			}
		}
		for(ConnectionChangeListener listener:new ArrayList<ConnectionChangeListener>(connectionChangeListenerUpload))
		{
			if (listener != null) {
				try 
				{
						listener.onConnectionChange(this);
				} catch (Exception ee )
				{
					LLog.d("SERVICE_MAIN", Log.getStackTraceString(ee));
				}
			}
		}
		for(ConnectionChangeListener listener:new ArrayList<ConnectionChangeListener>(connectionChangeListenerPreview))
		{
			if (listener != null) {
				try 
				{
						listener.onConnectionChange(this);
				} catch (Exception ee )
				{
					LLog.d("SERVICE_MAIN", Log.getStackTraceString(ee));
				}
			}
		}
		
		
	}
	
	public void getDeviceConfigurationChanges() 
	{
		// The device configuration fetch is done by the BackgroundProcessor. Its failure comes
		// back as SEND_GET_DEVICE_CONFIG_FAILED.
		BackgroundHandler.getInstance().getHandler().sendEmptyMessage(BackgroundProcessor.MSG_NOTIFICATIONS_DEVICE_CONFIG);
	}
	
	public void deleteAssetsFromServer(HashMap<String, Asset> deletionAssets, HashMap<String, Asset> deletionFolders) 
	{
		mTransMgr.deleteAssetsFromServer(deletionAssets, deletionFolders);
	}

	public void getBackupRootFolders(String revision, RequestListener<FolderContent> listener) 
	{
		GetTopLevelAssetsRequest folderRequest = new GetTopLevelAssetsRequest(revision);
		getTransferManager().execute(folderRequest, listener);
	}

	public void getAssetChilds(String folderAssetId, RequestListener<FolderContent> listener) 
	{
		// The children request is built with the database manager and flagged as a backup-asset
		// request before it runs through the TransferManager.
		AssetChildrenRequest assetChildRequest = new AssetChildrenRequest(folderAssetId, mDataMgr, true);
		assetChildRequest.setIsBackupAsset(true);
		getTransferManager().execute(assetChildRequest, listener);
	}

	
	public void onAppVisibilityChanged(boolean isInForeground) {
		
		LLog.d("SERVICE_MAIN", "onAppVisibilityChanged isInForeground=" + isInForeground);
		// Notification polling starts only when the app is in the foreground and the initial sync
		// is complete. Every other case stops it.
		if (isInForeground && getSyncManager().isInitialSyncComplete()) {
			boolean syncFeatureEnabled = getPolicyManager().isSyncEnabledAsFeature();
			
			BackgroundHandlerHelper.startNotificationsPolling(syncFeatureEnabled);
		} else {
			BackgroundHandlerHelper.stopNotificationsPolling();
		}
	}

	@Override
	public void onModifiedAssetDelete(String oldAssetId, String newAssetId)
	{
		LLog.t("SERVICE_MAIN", "onModifiedAssetDelete oldAssetId=%s, newAssetId=%s", oldAssetId, newAssetId);
		
		// Relays the old and new asset ids to the UI under "assetId" and "assetId2", the same keys
		// SEND_FOLDER_CREATED uses.
		Message uiMsg = Message.obtain();
    	uiMsg.what = Constants.SEND_MODIFIED_ASSET_DELETED;
    	
    	Bundle b = new Bundle();
    	b.putString("assetId", oldAssetId);
    	b.putString("assetId2", newAssetId);
    	uiMsg.setData(b);
    	Utility.sendMessage(mUIMessenger, uiMsg);
	}
	
}
