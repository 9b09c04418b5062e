/*
 * Routes messages from the background service to the main activity's UI. The handler's own
 * handleMessage does immediate work, such as progress updates, storing the login URL, or reloading
 * API settings. UI-bound messages are put into a MessagesQueue whose callback is
 * handleUIMsgFromQueue, so that dialogs, alerts and fragment changes run from that queue.
 * setInBackground switches the queue's background mode. The handler works on the activity's
 * fragment manager and finds fragments by tags such as "dialog", "new_folder_dialog",
 * "AssetsDeleteDialog" and "AssetsSelectionFragment". Most results are shown by calling back into
 * MainActivity.
 */
package com.prinolix.cmx.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.ui.AssetMetadataFragment;
import com.prinolix.cmx.android.ui.AssetsFragment;
import com.prinolix.cmx.android.ui.BackupFragment;
import com.prinolix.cmx.android.ui.BaseFragment;
import com.prinolix.cmx.android.ui.dialog.AlertDialog;
import com.prinolix.cmx.android.ui.dialog.AssetsDeleteDialog;
import com.prinolix.cmx.android.ui.dialog.AssetsSelectionDialog;
import com.prinolix.cmx.android.ui.dialog.LoginControllerPage;
import com.prinolix.cmx.android.ui.dialog.NewFolderDialog;
import com.prinolix.cmx.android.ui.dialog.ProgressDialogFragment;
import com.prinolix.cmx.android.upload.UploadEntity;
import com.prinolix.cmx.android.utility.Constants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.MessagesQueue;
import com.prinolix.cmx.android.utility.ResourceViewer;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.web.client.ResourceAccessException;

/**
 * This is the handler that works closely with the {@link com.prinolix.cmx.android.MainActivity}. It receives the
 * messages that originate from the service and passes the UI related ones through a messages queue.
 *
 */
public class MainActivityServiceHandler extends Handler {

	/**
	 * Public tag under which the retry dialog for a failed device-configuration request is shown.
	 */
	public static final String DIALOG_TAG_SYNC_DISABLED = "SyncDisabledMessageDialog";
	/**
	 * Activity this handler serves; every UI call and fragment lookup goes through it.
	 */
	private final MainActivity mainActivity;
	/**
	 * Messages queue to handle all the UI-related messages/events.
	 */
    private final MessagesQueue uiMsgsQueue;

	/**
	 * The activity must be passed in before any message arrives, because the queue built here
	 * calls back into this handler and, through it, the activity.
	 */
	public MainActivityServiceHandler(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
        uiMsgsQueue = new MessagesQueue() {
            @Override
            public void handleMessage(final Message msg) {
            	// Each message the queue releases is dispatched by what to the UI-side switch of
            	// the enclosing handler.
            	MainActivityServiceHandler.this.handleUIMsgFromQueue(msg);	// local handler
            }
		};
    }

    /**
     * Puts the UI messages queue in or out of background mode.
     *
     * @param enable true if the queue will be in background
     */
    public void setInBackground(boolean enable) {
        uiMsgsQueue.setInBackground(enable);
    }

	/**
	 * First stage of dispatch: cases that return have been fully handled, either directly or by
	 * forwarding to the UI queue. The two folder-creation cases break instead, so they reach the
	 * routing step after the switch.
	 */
	@Override
	public void handleMessage(Message msg) {
		LLog.t("UI", "MainActivityServiceHandler.handleMessage msg=%d", msg.what);

		switch(msg.what) {
		case Constants.SEND_AUTHAPI_FAILED:
			getUIMessagesQueue().sendMessage(msg);
			return;
		case Constants.SEND_APP_DATA_DELETED:
			getUIMessagesQueue().sendMessage(msg);
			return;
		case Constants.SEND_AUTHPROVIDER_URL:
			this.onAuthProviderUrl(msg);
			return;
		case Constants.SEND_DOWNLOAD_PROGRESS:
			this.onDownloadProgress(msg);
			return;
		case Constants.SEND_AUTH_TOKEN:
			this.onAuthToken(msg);
			return;	
		case Constants.SEND_REGISTRATION_COMPLETE:
			this.onRegistrationComplete(msg);
			return;
		case Constants.SEND_AUTH_REFRESH_TOKEN:
			this.onAuthRefreshToken();
			return;
		case Constants.SEND_UPLOAD_PROGRESS:
			this.onUploadProgress(msg);
			return;
		case Constants.SEND_DEVICE_REGISTERED:
		    onDeviceRegistered();
		    return;
		case Constants.SEND_TOP_LEVEL_FOLDER_LOADED:
			this.onTopLevelFolderLoaded(msg);
			return;
		case Constants.SEND_GET_CURRENT_USER_SUCCESS:
			this.onGetCurrentUserSuccess();
			return;
		case Constants.SEND_GET_USER_DEVICES_SUCCESS:
			getUIMessagesQueue().sendMessage(msg);
			return;
		case Constants.SEND_GET_USER_DEVICES_FAILED:
			// Device-list failures always stop the files-tab refresh under
			// GET_USER_DEVICES_WORKSPACES, whatever arg1 holds; arg1 is then passed to the
			// activity.
			stopSwipeRefresh(Constants.GET_USER_DEVICES_WORKSPACES);
            getMainActivity().onGetUserDevicesFailed(msg.arg1);
            return;
        case Constants.SEND_GET_CHANGES_FAILED:
			// For change-set results, arg1 carries the refresh code that stopSwipeRefresh uses to
			// pick the fragment.
			stopSwipeRefresh(msg.arg1);
			return;
		case Constants.SEND_GET_CHANGES_SUCCESS:
			stopSwipeRefresh(msg.arg1);
			return;
		case Constants.SEND_KMS_CERT_NOT_SETUP:
			getUIMessagesQueue().sendMessage(msg);
			return;
		case Constants.SEND_PENDING_DELETE_TARGET_DEVICE:
			getUIMessagesQueue().sendMessage(msg);
			return;
        case Constants.SEND_FOLDER_CREATED:
        	// Replaces the old asset id on the activity's stack here, then falls through to the
        	// routing after the switch.
        	onFolderCreated(msg);
        	break;
        // Nothing is done here; the message goes on to the routing after the switch.
        case Constants.SEND_FOLDER_CREATE_FAILED:
        	break;
        case Constants.SEND_MODIFIED_ASSET_DELETED:
        	onModifiedAssetDeleted(msg);
        	return;
		case Constants.SEND_SYNC_FEATURE_DISABLED:
			getUIMessagesQueue().sendMessage(msg);
			return;
		case Constants.SEND_DEVICE_DELETED:
			getUIMessagesQueue().sendMessage(msg);
			return;
		default:
			// Any message id without its own case goes to the UI queue; ids that
			// handleUIMsgFromQueue does not know are dropped there.
			getUIMessagesQueue().sendMessage(msg);
			return;
		}

		// folder creation results: with an attached object they go to the UI, otherwise back to the service
		if(msg.obj != null) {
			getUIMessagesQueue().sendMessage(msg);
		} else {
			// The original message belongs to this dispatch, so a copy is made with
			// Message.obtain(msg) before sending it to the service handler.
			getMainActivity().getService().getServiceHandler().sendMessage(Message.obtain(msg));
		}
	}
	
	/**
	 * Second stage, run when the queue releases a message. Ids with no case here fall off the
	 * switch with no effect.
	 */
	private void handleUIMsgFromQueue(Message msg) {
		switch (msg.what) {
		case Constants.SEND_AUTHAPI_FAILED:
			onAuthApiFailedUI(msg);
			return;
		case Constants.SEND_API_FAILED:
			onApiFailedUI(msg);
			return;
		case Constants.SEND_API_CREATE_DEVICE_FAILED:
			getMainActivity().launchCreateDeviceErrorAlertDialog(msg.arg1);
			return;
		case Constants.SEND_UPLOAD_FAILED_CONFLICT:
			getMainActivity().handleUploadConflict(msg);
			return;
		case Constants.SEND_BLOCK_NOT_FOUND:
			onBlockNotFoundUI(msg);
			return;
		case Constants.SEND_DOWNLOAD_FAILED_CONFLICT:
			getMainActivity().handleDownloadConflict(msg);
			return;
		case Constants.SEND_DOWNLOAD_FAILED_FILE_DELETED:
		// Both download failure ids take the general API-failure path, which builds the message
		// text from arg1, arg2 and obj.
		case Constants.SEND_DOWNLOAD_FAILED_GENERIC:
			onApiFailedUI(msg);
			return;
        case Constants.SEND_UPLOAD_FINISHED:
            onUploadFinished(msg);
            return;
		case Constants.SEND_APP_DATA_DELETED:
			getMainActivity().enableDeleteDeviceAlertMsgOkBtn();
			return;
		case Constants.SEND_AUTHPROVIDER_URL:
			onAuthProviderUrlUI(msg);
			return;
		case Constants.SEND_DOWNLOAD_PROGRESS:
			onDownloadProgressUI(msg);
			return;
		case Constants.SEND_REGISTRATION_COMPLETE:
			onRegistrationCompleteUI(msg);
			return;
		case Constants.SEND_AUTH_REFRESH_TOKEN:
			getMainActivity().setLoginBarVisibility(false);			
			return;
		case Constants.SEND_AUTHPROVIDER_URL_FAILED:
			onAuthProviderUrlFailedUI(msg);
			return;
		case Constants.SEND_ASSETS_DELETE_OK:
			onAssetDeleteSuccessUI();
			return;
		case Constants.SEND_ASSETS_DELETE_FAILED:
			onAssetDeleteFailedUI(msg);
			return;
		case Constants.SEND_REFRESH_TOKEN_FAILED:
			onRefreshTokenFailedUI(msg);
			return;
		case Constants.SEND_FOLDER_CREATED_NOT_PERMANENT:
			onFolderCreatedNotPermanent(msg);
			return;
		case Constants.SEND_GET_USER_DEVICES_SUCCESS:
			// The refresh is stopped before the device list is handed to the activity, so the
			// swipe indicator ends even if that handling takes time.
			stopSwipeRefresh(Constants.GET_USER_DEVICES_WORKSPACES);
	    	onGetUserDevicesSuccess(msg);
			return;
    	case Constants.SEND_GET_DEVICE_CONFIG_FAILED:
			onGetDeviceConfigFailed(msg);
			return;
		case Constants.SEND_KMS_CERT_NOT_SETUP:
			getMainActivity().onKMSCertNotSetup();
			return;
		case Constants.SEND_PENDING_DELETE_TARGET_DEVICE:
			getMainActivity().onPendingDeleteTargetDevice();
			return;
        case Constants.SEND_FOLDER_CREATED:
            onFolderCreateSuccess(msg);
            return;
        case Constants.SEND_FOLDER_CREATE_FAILED:
            onFolderCreateFailed(msg);
            return;
        case Constants.SEND_CREATE_SHARE_FAILED:
            getMainActivity().handleShareConflict(msg);
            return;
		case Constants.SEND_DB_OUT_OF_SYNC:
			onDbOutOfSync();
			return;
		case Constants.SEND_SYNC_FEATURE_DISABLED:
			onSyncFeatureDisabled();
			return;
		case Constants.SEND_DEVICE_DELETED:
			onDeviceDeleted(msg);
			return;
		}
	}

	/**
     * Shows the certificate error or a dialog that offers to retry getting the device configuration.
     */
	private void onGetDeviceConfigFailed(Message msg) {
		// The loading bar is hidden first, so it is gone whichever of the two branches below runs.
		getMainActivity().showLoadingProgessBar(false);
		if (msg.obj != null 
				&& msg.obj instanceof ResourceAccessException
				&& ((ResourceAccessException) msg.obj).getCause() instanceof SSLHandshakeException) {
			// A handshake failure wrapped in a ResourceAccessException is shown as an
			// unknown-certificate error, with no retry offered.
			getMainActivity().launchDeviceConfigFailedErrorMessage(R.string._unknown_certificate);
		} else {
			AlertDialog dialog = new AlertDialog(R.string._error, R.string._error_get_device_config_failed, R.string._retry, R.string._no){
	
				@Override
				public void onPositiveButtonClick(DialogInterface dialog, int which) {
					// Retry asks the activity to request the device configuration again; a new
					// failure comes back through this same method.
					getMainActivity().getCurrentDeviceConfiguration();
				}
	
				@Override
				public void onNegativeButtonClick(DialogInterface dialog, int which) {
				}
			};
			// The negative button is omitted, so the dialog offers retry only.
			dialog.setSkipNegativeButton(true);
			dialog.show(getFragmentManager(), DIALOG_TAG_SYNC_DISABLED);
		}
	}
	
	/**
	 * Runs before queueing: arg1 is the percent shown in the progress dialog, and arg2 equal to
	 * 100 marks completion. The dialog is looked up before the completed message is queued.
	 */
	private void onDownloadProgress(Message msg) {
		ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");
		if (msg.arg2 == 100) {
		    // when download completed change UI immediately
		    getUIMessagesQueue().sendMessage(msg);

	        final Bundle data = msg.getData();
            final String assetId = data.getString("assetId");
			final boolean backupAssetFlag = data.getBoolean("backupAssetFlag", false);
            // The bundle's backupAssetFlag chooses the observer category: "backup" when true,
            // "sync" when false or missing.
            final String observeType = (backupAssetFlag == true) ? "backup" : "sync";
		
			//register for observing this asset after download
			getMainActivity().getObserverService().observeFolder(assetId, observeType);
		}
		
		// The progress bar is updated in both cases, so a finished download still sets the
		// dialog's final value from arg1.
		if (progressDialogFragment != null) {
			progressDialogFragment.setProgress(msg.arg1);			
		}
	}
	
	/**
	 * arg1 drives the progress dialog if one is open, and arg2 equal to 100 shows an
	 * upload-finished toast. The toast does not depend on the dialog existing.
	 */
	private void onUploadProgress(Message msg) {
		ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");
		
		if (progressDialogFragment != null) {
			progressDialogFragment.setProgress(msg.arg1);			
		}
		
		if (msg.arg2 == 100) {
			String stringOfUploadFinished = getMainActivity().getResources().getString(
					R.string._upload_finished);
			Toast.makeText(getMainActivity(), stringOfUploadFinished,
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void onAuthProviderUrl(Message msg) {
		// Expects a "url" string in the bundle.
		final String url = msg.getData().getString("url");

		// An empty URL means no federated login page, so the device configuration is requested
		// instead; nothing is sent to the UI in that case.
		if (url.isEmpty()) {
            getMainActivity().getCurrentDeviceConfiguration();
		} else {
			// The URL is stored in device settings before the UI opens it, so it is already saved
			// when the web login starts.
			LynxContext.getAppContext().getDeviceSettings().setFedAuthUrl(url);
			getUIMessagesQueue().sendMessage(msg);
		}
	}
	
	private void onRegistrationComplete(Message msg) {
		// When not logged in, the UI stage shows the login controller. When already logged in, the
		// stored API location is applied and the request constants are reloaded, with no UI step.
		if (!LynxContext.getAppContext().getDeviceSettings().isLoggedIn()) {
			getUIMessagesQueue().sendMessage(msg);
        } else {
            String lynxApiLocation= LynxContext.getAppContext().getDeviceSettings().getLynxApiLocation();
            RequestConstants.setAPILocation(lynxApiLocation);
            RequestConstants.reload();
        }
	}
	
	/**
	 * Marks authentication done, then picks the next step. With no login fragment, or one that is
	 * not in login mode, the device is created if it is not yet registered. A registered device
	 * with no stored user id goes through the device-registered path. Any other case, including
	 * login mode, goes straight to current-user success.
	 */
	private void onAuthToken(Message msg) {
		getMainActivity().onAuthenticationSuccess();
		LoginControllerPage fragment = getMainActivity().getLoginControllerFragment();
		if ((fragment != null) ? 
				!fragment.isLoginMode() 
				: true) {
			if (!Device.isRegistered()) {
				getMainActivity().showLoadingProgessBar(true);
				getMainActivity().invokeCreateDevice();
	        } else {
				LynxPreferences lynxPrefs = LynxPreferences.getPreferences();
				// Same test as onDeviceRegistered; here the loading bar is also shown, because
				// this path starts further network work.
				if (lynxPrefs.isUserIdNullOrEmpty() && null != LynxContext.getAppContext().getDevice()) {
					getMainActivity().showLoadingProgessBar(true);
	
					getMainActivity().onDeviceRegistered();
				} else {
					this.onGetCurrentUserSuccess();
				}
			}
		} else {
			this.onGetCurrentUserSuccess();
		}
	}
	
	/**
	 * Continues to the activity only when no user id is stored and a device object exists;
	 * otherwise the notice is ignored.
	 */
	private void onDeviceRegistered() {
	    LynxPreferences lynxPrefs = LynxPreferences.getPreferences();
	    if (lynxPrefs.isUserIdNullOrEmpty() && null != LynxContext.getAppContext().getDevice()) {
	        getMainActivity().onDeviceRegistered();
	    }
	}
	
	private void onGetCurrentUserSuccess() {
	    getMainActivity().onGetCurrentUserSuccess();
	}
	
	private void onGetUserDevicesSuccess(Message msg) {
		getMainActivity().onGetUserDevicesSuccess(msg);
	}

	/**
	 * The loaded folder itself is not used; reaching the top-level folder only ends the loading
	 * state.
	 */
	private void onTopLevelFolderLoaded(Message msg) {
	    getMainActivity().showLoadingProgessBar(false);
	}

	private void onAuthRefreshToken() {
		getMainActivity().onAuthenticationRefreshSuccess();
	}

	/**
	 * Sync-change and notification failures only reveal the login bar. Every other request type
	 * reopens the login controller.
	 */
	private void onRefreshTokenFailedUI(Message msg){
        // Here arg1 is compared with a Constants value, and the next branch maps it through
        // RequestType.
        if(msg.arg1 == Constants.SYNC_CHANGES) {
            getMainActivity().setLoginBarVisibility(true);
        // in case of notifications, show the login bar, do not switch to sign-in page
        }  else if (RequestType.fromValue(msg.arg1) == RequestType.NOTIFICATIONS){
			getMainActivity().setLoginBarVisibility(true);
        } else {
            getMainActivity().launchController(true);
        }
    }
	
	/**
	 * Finishes a completed download on the UI side. It closes the progress dialog, refreshes the
	 * backup tab for backup assets, registers the folder observer, and has the activity handle the
	 * file. It then disables the download button in the details pane showing this asset.
	 */
	private void onDownloadProgressUI(Message msg) {
		ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");
        if (progressDialogFragment != null && progressDialogFragment.isVisible()) {
            progressDialogFragment.removeDialog();
        }

        final Bundle data = msg.getData();
		final long revId = data.getLong("revId");
		final String assetId = data.getString("assetId");
		final String assetName = data.getString("assetName");
		// Defaults to false, so a bundle without the flag is treated as a sync asset.
		final boolean backupAssetFlag = data.getBoolean("backupAssetFlag", false);

		if (backupAssetFlag && getMainActivity().getTabPagerAdapter().getFilesFragment() instanceof BackupFragment) {
		    // This forces the Filesfragment to reload the one just downloaded
		    ((BackupFragment) getMainActivity().getTabPagerAdapter().getFilesFragment()).refreshBackupFragment();
		}
		
		String observeType = (backupAssetFlag == true) ?  "backup" : "sync";
		
		//register for observing this asset after download
		getMainActivity().getObserverService().observeFolder(assetId, observeType);

		getMainActivity().handleDownload(
				assetId, revId, assetName, backupAssetFlag);
		
		Fragment filesFragment = getMainActivity().getTabPagerAdapter().getFilesFragment();
		if (filesFragment != null && filesFragment instanceof BaseFragment) {
		    BaseFragment baseFragment = (BaseFragment) filesFragment;
		    // The details pane is checked only on extra-large layouts, and only when it shows the
		    // asset that was just downloaded.
		    if (baseFragment.getDetailsFragment() != null && getMainActivity().isLayoutXlarge()) {
		        AssetMetadataFragment assetMetadataFragment = baseFragment.getDetailsFragment();
		        if (assetMetadataFragment.getAssetId().equals(assetId)) {
	                assetMetadataFragment.disableDownloadButton();
		        }
		    }
		} else if (filesFragment != null && filesFragment instanceof BackupFragment) {
		    BackupFragment backupFragment = (BackupFragment) filesFragment;
            if (backupFragment.getDetails() != null) {
                backupFragment.getDetails().disableDownloadButton();
            }
		}
	}
	
	private void onAuthProviderUrlUI(Message msg) {
	    final String url = msg.getData().getString("url");
        // The web login is started before the controller is hidden.
        getMainActivity().launchWebControlForLogin(url);  
        getMainActivity().hideController();
	}
	
	private void onAuthProviderUrlFailedUI(Message msg) {
		getMainActivity().hideController();
		
		// Assumes obj holds the SpiceException from the failed request; the cast fails for any
		// other non-null type.
		SpiceException e = (SpiceException) msg.obj;
        getMainActivity().launchController();
        // The exception goes to the shared handler with the UI messenger, so any message it
        // produces comes back through this handler's queue.
        Utility.handleException(e, RequestType.AUTHPROVIDER_URL, getMainActivity().getUIMessenger());
	}
	
	private void onRegistrationCompleteUI(Message msg) {
		// On a rooted device the login controller is not opened after registration completes.
		if (!RootCheck.isDeviceRooted(getMainActivity())) {
            getMainActivity().launchController();
        }
	}
	
	private void onAssetDeleteSuccessUI() {
		AssetsDeleteDialog assetsDeleteDialog = (AssetsDeleteDialog) getFragmentManager().findFragmentByTag("AssetsDeleteDialog");

		if (null != assetsDeleteDialog) {
            assetsDeleteDialog.dismiss();
        }
	}
	
	/**
	 * Shows the failure counts inside the delete dialog, only if that dialog is still present. For
	 * arg1 = 3 and arg2 = 2 the appended text is "2/3.", failed count before the arg1 value.
	 */
	private void onAssetDeleteFailedUI(Message msg) {
		AssetsDeleteDialog assetsDeleteDialog = (AssetsDeleteDialog) getFragmentManager().findFragmentByTag("AssetsDeleteDialog");
		if (null != assetsDeleteDialog) {
			final String errorMessage = getMainActivity().getResources().getString(R.string._error_assets_delete_failed);
			final int totalSuccessValue = msg.arg1;
		    final int totalFailedCountValue = msg.arg2;
			assetsDeleteDialog.displayError(errorMessage + totalFailedCountValue + "/" + totalSuccessValue + ".");
		}
		
	}
	
	/**
	 * Removes the progress dialog and relaunches the controller when refreshing the token or getting the device
	 * configuration failed.
	 */
	private void onAuthApiFailedUI(Message msg) {
		// Only refresh-token and device-configuration failures are handled; other request types in
		// arg1 are ignored.
		int failedRequestType = msg.arg1;
		if (RequestType.fromValue(failedRequestType) == RequestType.REFRESH_TOKEN
				|| RequestType.fromValue(failedRequestType) == RequestType.GET_DEVICE_CONFIG) {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			// The dialog found under "dialog" is closed only when it is visible and is a
			// ProgressDialogFragment.
			if (dialogFragment != null && dialogFragment.isVisible() && dialogFragment instanceof ProgressDialogFragment) {
				((ProgressDialogFragment) dialogFragment).removeDialog();
			}
			getMainActivity().launchController(true);
		}
	}
	
	/**
     * handle the common used failed message, update the relative UI according to the different request type
     * @param msg
     */
	protected void onApiFailedUI(Message msg) {
		// arg1 is the failed request type and arg2 an exception code. The text starts from the
		// general mapping of the code, and the first matching branch below replaces it. Because
		// the request-type checks for change notification and top-level folder come first, those
		// requests keep their own text even for code 6.
		int failedRequestType = msg.arg1;
		int exceptionCode = msg.arg2;
		int errorMsg = ResourceViewer.getMappedErrors(exceptionCode);
		String errorMessage = null;
		
        if (failedRequestType == RequestType.GET_CHANGES_NOTIFY.getValue()) {
			errorMsg = R.string._get_changes_failed;
		} else if(failedRequestType == RequestType.CREATE_TOP_LEVEL_FOLDER.getValue()){
        	errorMsg = R.string._create_top_level_folder_failed;
        }
		else if(exceptionCode == 6){
        	errorMessage = this.getMainActivity().getResources().getString(R.string._unknown_certificate);
		}
		else if(failedRequestType == RequestType.UPLOAD_FILE.getValue()){
			// Uploads first try a request-specific mapping; 0 means none was found, and then the
			// upload-failed text is used.
			int newErrorMsg = ResourceViewer.getMappedRequestError(
					RequestType.fromValue(failedRequestType), exceptionCode);
			if(newErrorMsg != 0){
			    errorMsg = newErrorMsg;
			} else {
			    errorMsg = R.string._upload_failed_error;
			}
			// The no-connection text overrides any upload mapping whenever the network is down.
			if (!Utility.isNetworkAvailable(getMainActivity())) {
				errorMsg = R.string._no_internet_connection;
			}
        } else if ((failedRequestType != RequestType.GET_ACCESS_INFO.getValue()) && (exceptionCode == 1)) {
			errorMsg = R.string._generic_error;
		} else if(failedRequestType == RequestType.DOWNLOAD_FILE.getValue()) {
		    // For downloads, arg2 is compared against the download-failure message ids, and obj is
		    // cast to String and inserted into the text. Other codes keep the general mapping.
		    if(exceptionCode == Constants.SEND_DOWNLOAD_FAILED_FILE_DELETED){
		        errorMessage = getMainActivity().getString(R.string._download_failed_general, (String)msg.obj);
		    } else if(exceptionCode == Constants.SEND_DOWNLOAD_FAILED_GENERIC){
                errorMessage = getMainActivity().getString(R.string._download_failed_general, (String)msg.obj);
            }
		}
		
		ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");
		// With a visible progress dialog, the error replaces it.
		if (progressDialogFragment != null && progressDialogFragment.isVisible()) {
			progressDialogFragment.removeDialog();
			if(errorMessage != null){
				getMainActivity().launchErrorMessageDialog(errorMessage);
			} else {
			    getMainActivity().launchErrorMessageDialog(
				errorMsg, failedRequestType);
			}
		} else {
            // With no progress dialog, the error is shown only when the activity has focus and the
            // briefcase is not active, or when the login controller or asset-selection dialog is
            // present. Otherwise it is dropped.
            if ((getMainActivity().hasWindowFocus() && !getMainActivity().isBriefcaseActive())
					|| getFragmentManager().findFragmentByTag("login_dialog_controller") != null
					|| getFragmentManager().findFragmentByTag("AssetsSelectionFragment") != null) {
				if (errorMessage != null) {
					getMainActivity().launchErrorMessageDialog(errorMessage);
				} else {
					getMainActivity().launchErrorMessageDialog(
							errorMsg, failedRequestType);
				}
			}
        }

	}
	
	/**
     * handle the new folder created message, update the related UI
     * @param msg
     */
	private void onFolderCreated(Message msg) {
        // "assetId" holds the temporary id and "assetId2" the id assigned on creation; the
        // activity's asset stack swaps one for the other.
        final Bundle data = msg.getData();
        final String oldAssetId = data.getString("assetId");
        final String newAssetId = data.getString("assetId2");
        
        getMainActivity().updateAssetStack(oldAssetId, newAssetId);
    }
	
	
	/**
	 * Passes the new folder reference in obj, cast to String, to the asset-selection dialog if it
	 * is open; otherwise nothing happens.
	 */
	private void onFolderCreatedNotPermanent(Message msg) {
		AssetsSelectionDialog assetsSelectionDialog = (AssetsSelectionDialog) getFragmentManager()
				.findFragmentByTag("AssetsSelectionFragment");
		if(assetsSelectionDialog != null){
			assetsSelectionDialog.handleFolderCreated((String)msg.obj);
		}
	}
    
    /**
     * With the new-folder dialog open, the error is shown inside it. Otherwise the error is shown
     * as an alert, but only if a progress dialog is present.
     */
    private void onFolderCreateFailed(Message msg) {
        NewFolderDialog folderDialog = (NewFolderDialog) getFragmentManager().findFragmentByTag("new_folder_dialog");
        
        if (null != folderDialog) {
            //handle error here
        	int mappedErrorMessage = R.string._create_folder_failed_try_again;
        	
        	if(msg.obj != null){
        	    // obj may carry a resource id as text; if it parses, it replaces the default
        	    // message.
        	    Integer parsedNumber = Utility.parseInteger(msg.obj.toString());
        	    if(parsedNumber != null){
        	        mappedErrorMessage = parsedNumber;
        	    }
        	}
        	
        	String assetName = "";
        	if(msg.getData() != null && msg.getData().getString("assetName") != null){
        	    assetName = msg.getData().getString("assetName");
        	}

        	// The chosen resource is formatted with the asset name, which falls back to an empty
        	// string, and the id is passed along with the text.
        	folderDialog.displayError(getMainActivity().getResources().getString(mappedErrorMessage, assetName), mappedErrorMessage);         
        } else {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");

			if (dialogFragment != null && dialogFragment instanceof ProgressDialogFragment) {
				String assetName = "";
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// The asset name may still be null here if the bundle has no "assetName"
					// entry.
					assetName = bundle.getString("assetName");
				}
				// In this branch obj must already be an Integer resource id; anything else is only
				// logged.
				if (msg.obj != null && msg.obj instanceof Integer) {
					Integer errorValue = (Integer) msg.obj;
					String errorMessage = getMainActivity().getResources().getString(errorValue, assetName);
					getMainActivity().launchErrorMessageDialog(errorMessage);
				} else {
	        		LLog.w("UI", "MainActivityServiceHandler.onFolderCreateFailed() failed to show error message, msg=" + msg);
	        	}
        	}
        
        }
    }
    
    /**
     * Success closes the new-folder dialog if it is open; the asset-stack update has already been
     * done in the first stage.
     */
    private void onFolderCreateSuccess(Message msg) {
        NewFolderDialog folderDialog = (NewFolderDialog) getFragmentManager().findFragmentByTag("new_folder_dialog");
        
        if (null != folderDialog) {
            folderDialog.dismiss();
        }
    }
    
    private void onBlockNotFoundUI(Message msg) {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");
        // The error is shown only when a progress dialog is visible; otherwise the message is
        // dropped.
        if(progressDialogFragment != null && progressDialogFragment.isVisible()){
            // show error message
            progressDialogFragment.removeDialog();
            getMainActivity().launchErrorMessageDialog(ResourceViewer.getMappedErrors(msg.arg2), msg.arg1);
        }
    }
	
	/**
	 * The parent of the uploaded asset is looked up before parsing, and the activity's fragments
	 * are then told to browse it. The stack update with the parsed data runs first, when there is
	 * any.
	 */
	private void onUploadFinished(Message msg) {
	    final Bundle data = msg.getData();
	    final String assetId = data.getString("assetId");
	    String parentAssetId = getMainActivity().getService().getAssetManager().getParentAssetId(assetId);
	    String uploadFinishedData = data.getString("stringValue1");
	    
	    if (uploadFinishedData != null) {
		    // transform stringValue1 to upFinMessage list and selectedAssets map
		    String[] uploadFinishedArray = uploadFinishedData.split(",");
		    List<String> upFinMessage = new ArrayList<String>();
		    HashMap<String, String> selectedAssets = new HashMap<String, String>();
		    for (String uploadFinishedRec : uploadFinishedArray) {
		        String[] uploadFinishedRecs = uploadFinishedRec.split(":");
		        if (uploadFinishedRecs.length == 1) {
		            // message without name
	                upFinMessage.add(uploadFinishedRecs[0]);
		        } else if (uploadFinishedRecs.length == 2) {
		            // message with name
		            selectedAssets.put(uploadFinishedRecs[0], uploadFinishedRecs[1]);
		            upFinMessage.add(uploadFinishedRecs[0]);
		        }
		    }
		    
		    // The stack is updated only when at least one record was parsed.
		    if (upFinMessage.size() > 0) {
		        getMainActivity().updateAssetStack(upFinMessage, selectedAssets);
		    }
	    }
	    
    	Message activityMsg = Message.obtain();
    	activityMsg.what = Constants.BROWSE_FOLDER;
    	activityMsg.obj = parentAssetId;
    	// The browse request goes to the activity's fragment handler with the parent asset id in
    	// obj.
    	getMainActivity().getHandlerFragments().sendMessage(activityMsg);
	}
	
	//************** getters and setters ****************
    /**
     * Getter for the message queue used for UI messages.
     *
     * @return the UI messages queue
     */
    public MessagesQueue getUIMessagesQueue() {
        // Also reached by the service-side code in handleMessage, so every UI message goes through
        // this one queue.
        return uiMsgsQueue;
    }

	private MainActivity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Every dialog and fragment lookup uses the activity's support fragment manager.
	 */
	private FragmentManager getFragmentManager() {
		return mainActivity.getSupportFragmentManager();
	}
	
	/*
	 * stop the swipeRefreshLayout from refreshing action after swipe refresh 
	 * and UI refreshing response
	 */
	private void stopSwipeRefresh(int resultCode) {
        // Device-list and sync-change codes end the refresh on an AssetsFragment; any other code
        // targets a BackupFragment. Either way, the activity's own refresh state is always ended
        // at the end, even without a tab adapter.
        if (getMainActivity().getTabPagerAdapter() != null) {
            if (resultCode == Constants.GET_USER_DEVICES_WORKSPACES || resultCode == Constants.SYNC_CHANGES) {
               if (getMainActivity().getTabPagerAdapter().getFilesFragment() instanceof AssetsFragment) {
                   AssetsFragment assetsFragment = (AssetsFragment) getMainActivity().getTabPagerAdapter().getFilesFragment();
                   if (assetsFragment != null) {
                       assetsFragment.onSwipeRefreshEnd();
                   }
               }
            } else {
                if (getMainActivity().getTabPagerAdapter().getFilesFragment() instanceof BackupFragment) {
                    BackupFragment backupFragment = (BackupFragment) getMainActivity().getTabPagerAdapter().getFilesFragment();
                    if (backupFragment != null) {
                        backupFragment.onSwipeRefreshEnd();
                    }
                }
            }
        }
        
        getMainActivity().onSwipeRefreshEnd();
    }
    
    /**
     * The error is shown first; then the browse stacks are reset.
     */
    private void onDbOutOfSync() {
        final String errorMessage = getMainActivity().getResources().getString(R.string._error_db_out_of_sync);
        getMainActivity().launchErrorMessageDialog(errorMessage);
        clearSyncBrowsingInformation();
    }
    
    /**
     * When arg1 is the register-device request, the device settings are reset and an alert is
     * built from obj. Otherwise the browse stacks are cleared, a different alert is shown, and the
     * activity browses its last asset.
     */
    private void onDeviceDeleted(Message msg) {
        if(msg.arg1 == RequestType.REGISTER_DEVICE.getValue()){
            getMainActivity().showLoadingProgessBar(false);
            LynxContext.getAppContext().getDeviceSettings().reset();
            getMainActivity().showUserAlert(R.string._error_device_deleted_title, getMainActivity().getString(R.string._error_backup_device_deleted, msg.obj), false);
        } else {
            clearSyncBrowsingInformation();
            getMainActivity().showLoadingProgessBar(false);
            getMainActivity().showUserAlert(R.string._error_device_deleted_title, getMainActivity().getString(R.string._error_device_deleted), true);
            getMainActivity().browse(getMainActivity().getLastAsset(), false);
        }
    }
    
    /**
     * Stacks are cleared before the alert and the browse, so the last asset read afterwards comes
     * from the reset stack.
     */
    private void onSyncFeatureDisabled() {
        clearSyncBrowsingInformation();
        getMainActivity().showUserAlert(R.string._error_sync_disabled_dialog_title, getMainActivity().getString(R.string._error_sync_feature_disabled), false);
        getMainActivity().browse(getMainActivity().getLastAsset(), false);
    }
    
    /**
     * Empties all asset stacks and pushes asset "0" with an empty name, so it becomes the single
     * stack entry.
     */
    private void clearSyncBrowsingInformation(){
        getMainActivity().clearAssetStacks();
        getMainActivity().addAssetOnStack("0", "");
    }
    
    /**
     * Moves the last upload entity from the deleted asset id to the new one. The entity is changed
     * only if its asset id equals the old id; it is then marked as modified and no longer as an
     * update.
     */
    private void onModifiedAssetDeleted(Message msg) {
    	final Bundle data = msg.getData();
    	if (data != null) {
	    	final String oldAssetId = data.getString("assetId");	// bundle uses old id
	    	final String newAssetId = data.getString("assetId2");
	    	
	    	// Both ids are required; if either is missing, the message is logged and ignored.
	    	if (oldAssetId == null || newAssetId == null) {
	    		LLog.w("UI", "MainActivityServiceHandler.onModifiedAssetDeleted message received with no asset id, new=%s, old=%s", 
	    				newAssetId, oldAssetId);
	    		return;
	    	}
	    	
	    	UploadEntity entity = getMainActivity().getLastUploadEntity();
	    	if (entity != null && oldAssetId.equals(entity.getAssetId())) {
	    		entity.resetSourceFilePath(entity.getName(), newAssetId, String.valueOf(entity.getRevision()));
	    		entity.setIsModified(true);
	    		entity.setIsUpdate(false);
	    		LLog.w("UI", "MainActivityServiceHandler.onModifiedAssetDeleted entity updated newAssetId=%s, oldAssetId=%s", 
	    				newAssetId, oldAssetId);
	    	}
    	} else {
    		LLog.w("UI", "MainActivityServiceHandler.onModifiedAssetDeleted message received with no bundle data");
    	}
    }
}
