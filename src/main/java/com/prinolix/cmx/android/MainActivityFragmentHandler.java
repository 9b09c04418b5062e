/*
 * Routes messages posted to this Handler to the matching MainActivity operation, chosen by
 * msg.what and reading payloads from msg.obj, msg.arg2 and the message's data Bundle; unknown
 * codes are ignored. A policy-violation cancel takes two steps. handleMessage cancels the request
 * at once, and when a service exists and its policy manager reports sync enabled as a feature, it
 * passes the same message to uiMsgsQueue. That queue's callback runs handleUIMsgFromQueue, which
 * notifies the activity with the request id plus the String and PolicyManagerAction carried in an
 * ObjectPair.
 */
package com.prinolix.cmx.android;

import android.os.Handler;
import android.os.Message;

import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.BackupAsset;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.models.Asset;
import com.prinolix.cmx.android.network.models.ObjectPair;
import com.prinolix.cmx.android.policy.PolicyManagerAction;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.MessagesQueue;

public class MainActivityFragmentHandler extends Handler {

	private final MainActivity activity;
	private final MessagesQueue uiMsgsQueue;
	
	public MainActivityFragmentHandler(MainActivity activity) {
		this.activity = activity;
		// Each message this queue delivers is funneled into handleUIMsgFromQueue.
		this.uiMsgsQueue = new MessagesQueue() {
			@Override
			public void handleMessage(Message msg) {
				handleUIMsgFromQueue(msg);
			}
		};
	}

	 /**
     * Helper handler method for handling UI related msgs on the UI thread
     * @param msg
     */
    private void handleUIMsgFromQueue(Message msg){
    	// Only the policy-violation code is acted on here; obj must be an ObjectPair holding a
    	// String then a PolicyManagerAction, or the casts throw ClassCastException.
    	if(msg.what == Constants.CANCEL_REQUEST_POLICY_VIOLATED){         
			ObjectPair obj = (ObjectPair)msg.obj;
    		getActivity().cancelRequestOnPolicyViolation(msg.arg2, (String) obj.getObj1(), (PolicyManagerAction) obj.getObj2());
    	}
    }
    
    @Override
    public void handleMessage(Message msg) {
    	
		LLog.t("UI", "MainActivityFragmentHandler.handleMessage msg=%d", msg.what);		
		
        switch (msg.what){
        case Constants.UPLOAD_FILE:
        	UploadEntity entity = (UploadEntity)msg.obj;
        	// The data Bundle should carry parentId and assetId strings; getString yields null for
        	// an absent key.
        	getActivity().upload(entity, msg.getData().getString("parentId"), msg.getData().getString("assetId"), false);
        	break;
        case Constants.DOWNLOAD_FILE:
        	BackupAsset bAsset = (BackupAsset) msg.obj;
        	// obj supplies only the BackupAsset; the asset to download comes from the activity's
        	// last download asset, not from the message.
        	getActivity().download(getActivity().getLastDownloadAsset(), msg.getData(), bAsset);
        	break;
        case Constants.CANCEL_REQUEST:
        	// arg2 carries the id of the request to cancel.
        	getActivity().cancelRequest(msg.arg2);
        break;
        // The request is cancelled before the sync check, so it is cancelled even when the message
        // is not forwarded to the UI queue.
        case Constants.CANCEL_REQUEST_POLICY_VIOLATED: {      		
        	getActivity().cancelRequest(msg.arg2);
        	//Pass the msg to the UI messages queue if currently sync is enabled 
        	if(getActivity().getService()!=null&&
          	   getActivity().getService().getPolicyManager().isSyncEnabledAsFeature())
        		getUIMessagesQueue().sendMessage(msg);
        	break;
    	}
        case Constants.BROWSE_FILES:
            // When the files menu is already selected, this case does nothing.
            if(getActivity().getSelectedMenu() != Constants.LynxMainMenu.MENU_FILES) {
            	//First switch to files
            	getActivity().setSelectedMenu(Constants.LynxMainMenu.MENU_FILES);
            	//Browse if no backup in local mode else show sliding menu
            	if(getActivity().getLastBackupAssetId() == null) {
            		getActivity().browse(getActivity().getLastAsset(), getActivity().getLastAssetFilter(), false);
            	} else {
            		getActivity().onSwitchSlidingMenuToFilesMenu();
            	}
            }
        	break;
        case Constants.SEND_GET_USER_DEVICES_SUCCESS: {
			getActivity().onGetUserDevicesSuccess(msg);			
			break;
		}
        case Constants.BROWSE_DEVICE:{			
			getActivity().browseDevice((Device)msg.obj);			
			break;
		}
        case Constants.BROWSE_DEVICE_FOLDER:{
			// obj must be an Asset; only its id is passed on, without purging.
			getActivity().browseDeviceFolder(((Asset)msg.obj).getAssetId(),false);			
			break;
		}
        case Constants.BROWSE_MASTER_VIEW:{
			getActivity().browse(getActivity().getLastAsset(), null, false /*purgeImageCache*/);	
			break;
		}
        case Constants.BROWSE_FOLDER:{
        	//Without a search string the last asset is browsed again
        	if(msg.obj == null) {
        		getActivity().browse(getActivity().getLastAsset(), null, false /*purgeImageCache*/);
        		break;
        	}
        	// A non-null obj is cast to String and browsed as a search string.
        	getActivity().browse((String)msg.obj, false /*purgeImageCache*/);
        	break;
        }
        default:            
            // nothing to do
        }
    }

    public LynxService getService() {
    	return getActivity().getService();
    }

	public MainActivity getActivity() {
		return activity;
	}
	
	public MessagesQueue getUIMessagesQueue() {
		return uiMsgsQueue;
	}
	
	/**
	 * Only the UI queue receives the flag; this handler keeps no background state of its own.
	 */
	public void setInBackground(boolean inBkgnd) {
		uiMsgsQueue.setInBackground(inBkgnd);
	}
}
